/*
 * One launcher shortcut RoleShortcuts can publish: its id, the string resources of its short and
 * long labels, its icon drawable, and the page it opens, named either by a wopen query value or by
 * a URL fragment (the other one is null).
 */
package ru.valtanor.crm;

public final class ShortcutSpec {
    public final String id;
    public final int shortLabelRes;
    public final int longLabelRes;
    public final int iconRes;
    public final String wopen;
    public final String fragment;

    public ShortcutSpec(String id, int shortLabelRes, int longLabelRes, int iconRes, String wopen,
            String fragment) {
        this.id = id;
        this.shortLabelRes = shortLabelRes;
        this.longLabelRes = longLabelRes;
        this.iconRes = iconRes;
        this.wopen = wopen;
        this.fragment = fragment;
    }
}
