package com.welnotix.twid.model;

/**
 * A key made for a CSR that waits for its certificate (a row of temp_keys). pwd is the clear
 * password, pwdKey the PIN derived from it that protects key, the key set.
 */
public class TempKeyRecord {
    public long tempKeySn;
    public String userBinding;
    public String csrCn;
    public String keyHash;
    public int errLimit = -1;
    public boolean eraseKeyFlag;
    public boolean deviceBinding;
    public int pwdCached;
    public boolean pwdSet;
    public String pwd;
    public String pwdKey;
    public String key;
    public String csr;
    public String certName;

    public final int getEraseKey() {
        return eraseKeyFlag ? 1 : 0;
    }

    public final int getDeviceBinding() {
        return deviceBinding ? 1 : 0;
    }

    public final int getPwdSet() {
        return pwdSet ? 1 : 0;
    }

    @Override
    public String toString() {
        return "TempKey[sn=" + tempKeySn + ", ubn=" + userBinding + ", keyHash=" + keyHash + ", pwdSet=" + pwdSet
                + ", deviceBinding=" + deviceBinding + "]";
    }
}
