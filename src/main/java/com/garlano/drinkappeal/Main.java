/*
 * Inherits all behaviour from MainActivity, adding no members of its own.
 */
package com.garlano.drinkappeal;

import com.garlano.nguides.MainActivity;

public class Main extends MainActivity {
	
}
