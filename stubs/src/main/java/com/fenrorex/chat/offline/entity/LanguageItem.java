package com.fenrorex.chat.offline.entity;

/** Stand-in for the chat module's language row: id, name, subname and whether it is checked. */
public class LanguageItem {
    private final int id;
    private final String name;
    private final String childName;
    private final boolean checked;

    public LanguageItem(int id, String name, String childName, boolean checked) {
        this.id = id;
        this.name = name;
        this.childName = childName;
        this.checked = checked;
    }

    public int getId() { return id; }
    public String getName() { return name; }
    public String getChildName() { return childName; }
    public boolean isChecked() { return checked; }
}
