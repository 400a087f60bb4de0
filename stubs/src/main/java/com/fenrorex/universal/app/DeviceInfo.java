package com.fenrorex.universal.app;

/** Stand-in for the framework's push registration settings (a builder of its fields). */
public class DeviceInfo {
    public String pushUrl;
    public String pushAccount;
    public String pushDevid;
    public String pushTags;
    public boolean supportBpush;
    public int onlyMarkType;
    public String identification;
    public int devType;
    public boolean autoUpdateConfig;

    public DeviceInfo setPushUrl(String pushUrl) { this.pushUrl = pushUrl; return this; }
    public DeviceInfo setPushAccount(String pushAccount) { this.pushAccount = pushAccount; return this; }
    public DeviceInfo setPushDevid(String pushDevid) { this.pushDevid = pushDevid; return this; }
    public DeviceInfo setPushTags(String pushTags) { this.pushTags = pushTags; return this; }
    public DeviceInfo setSupportBpush(boolean supportBpush) { this.supportBpush = supportBpush; return this; }
    public DeviceInfo setOnlyMarkType(int onlyMarkType) { this.onlyMarkType = onlyMarkType; return this; }
    public DeviceInfo setIdentification(String identification) { this.identification = identification; return this; }
    public DeviceInfo setDevType(int devType) { this.devType = devType; return this; }
    public void setAutoUpdateConfig(boolean autoUpdateConfig) { this.autoUpdateConfig = autoUpdateConfig; }
}
