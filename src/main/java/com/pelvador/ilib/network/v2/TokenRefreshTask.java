/*
 * Runnable that calls refresh on its tokenManager field, which must be set before run.
 */
package com.pelvador.ilib.network.v2;

class TokenRefreshTask implements Runnable {
	TokenManager tokenManager;

	@Override
	public void run() {
		tokenManager.refresh();
	}

}
