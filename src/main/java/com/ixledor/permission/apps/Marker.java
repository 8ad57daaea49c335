/*
 * An empty interface with no members, so implementing it adds no methods.
 */
package com.ixledor.permission.apps;

public interface Marker {

}
