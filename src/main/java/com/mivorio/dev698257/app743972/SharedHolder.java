/*
 * Holds a lazy singleton: INSTANCE is created when InstanceHolder is first loaded, and the private
 * constructor stops other classes from making instances.
 */
package com.mivorio.dev698257.app743972;

public final class SharedHolder {

	static final class InstanceHolder {
		public final static SharedHolder INSTANCE = new SharedHolder();
	}

	private SharedHolder(){
		
	}
}
