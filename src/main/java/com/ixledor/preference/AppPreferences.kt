package com.ixledor.preference

import android.content.Context
import android.content.SharedPreferences

/**
 * Holds the app's SharedPreferences. BaseApp calls init before any activity or service starts.
 */
class AppPreferences private constructor() {

    lateinit var preferences: SharedPreferences
        private set

    fun init(context: Context) {
        preferences = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    companion object {
        private val instance = AppPreferences()

        fun getInstance() = instance
    }
}
