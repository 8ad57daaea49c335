package com.ixledor.permission.model

import android.os.Bundle

/**
 * Pairs a string tag with an optional Bundle that may be null.
 */
data class AppBundle (
    var tag: String,
    var bundle: Bundle?
)
