/*
 * Stores a deployment name and value in the shared DeployConfig singleton, but only while that
 * config reports itself active. Otherwise nothing changes and the generic ERROR code is returned.
 */
package com.welnotix.twid.client;

final class SetDeployInfoTask extends TwidCrypto.StringTask {
    final TwidBrowserClient client;
    final String name;
    final String value;

    SetDeployInfoTask(TwidBrowserClient client, TwidCrypto twidCrypto, TwidCrypto.ResultHandler handler, String name, String value) {
        twidCrypto.super(handler);
        this.client = client;
        this.name = name;
        this.value = value;
    }

    @Override
    public final void execute() {
        DeployConfig deployer = DeployConfig.getInstance();
        if (deployer.isActive()) {
            deployer.deployName = name;
            deployer.deployValue = value;
            deliverOk();
        } else {
            deliver(ErrorCode2.ERROR);
        }
    }
}
