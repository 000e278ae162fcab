/* Stand-in for the analytics SDK's launch callback interface (see a.java): run when the session starts. */
package com.flurry.android;

public interface b {
	void a();
}
