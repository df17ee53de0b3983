// Stand-in for the Google Maps v1 add-on (a renderer and tile service): a layer over a map.
// Nothing is drawn here.
package com.google.android.maps;

public abstract class Overlay {
}
