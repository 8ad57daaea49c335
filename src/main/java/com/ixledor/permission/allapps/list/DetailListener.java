/*
 * Declares no methods; AppDetailFragment implements it to pass itself to AppDetailAdapter.
 */
package com.ixledor.permission.allapps.list;


public interface DetailListener {
}
