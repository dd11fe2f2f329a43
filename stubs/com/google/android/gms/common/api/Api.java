// Stand-in for Google Play services' Api (not served here): names an API that a GoogleApiClient uses.
package com.google.android.gms.common.api;

public final class Api {
}
