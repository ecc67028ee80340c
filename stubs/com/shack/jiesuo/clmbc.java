// Stand-in for an outside library that MainActivity calls once at start. Nothing else is known of
// it, so it does nothing.
package com.shack.jiesuo;

import android.content.Context;

public class clmbc {
	public static void l(Context context) {
	}
}
