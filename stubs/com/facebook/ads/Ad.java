// Stand-in for Facebook Audience Network's com.facebook.ads.Ad: the common type of its ads.
package com.facebook.ads;

public interface Ad {
}
