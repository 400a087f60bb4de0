package com.fenrorex.universal.entity.language;

import java.io.Serializable;

/** Stand-in for the framework's language entry: id, name, English subname and language code. */
public class Language implements Serializable {
    public int id;
    public String name;
    public String subname;
    public String code;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getSubname() { return subname; }
    public String getCode() { return code; }

    public Language copy() {
        Language language = new Language();
        language.id = id;
        language.name = name;
        language.subname = subname;
        language.code = code;
        return language;
    }
}
