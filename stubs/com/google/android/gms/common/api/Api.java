// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names an API a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api<O> {
}
