package com.fenrorex.universal.entity.flag;

/** Stand-in for the framework's flag entry: the image address and the names by system language. */
public class Flag {
    public int id;
    public String flag;
    public String name;
    public String subname_vi;
    public String subname_ko;
    public String subname_ja;
    public String subname_en;
    public String subname_zh;
    public String subname_tw;

    public String getFlag() { return flag; }
    public String getName() { return name; }
    public String getSubname_vi() { return subname_vi; }
    public String getSubname_ko() { return subname_ko; }
    public String getSubname_ja() { return subname_ja; }
    public String getSubname_en() { return subname_en; }
    public String getSubname_zh() { return subname_zh; }
    public String getSubname_tw() { return subname_tw; }
}
