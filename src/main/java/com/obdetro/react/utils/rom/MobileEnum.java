/*
 * Lowercase brand names used by the ROM checks, plus a lookup from a brand string to its constant.
 */
package com.obdetro.react.utils.rom;

public enum MobileEnum {
    XIAOMI("xiaomi"),
    MEIZU("meizu"),
    HUAWEI("huawei"),
    Honor("honor"),
    SAMSUNG("samsung"),
    VIVO("vivo"),
    OPPO("oppo");

    MobileEnum(String name) {
        this.name = name;
    }

    String name;

    public String getName() {
        return name;
    }

    /**
     * Lowercases the input before comparing, so "Xiaomi" returns XIAOMI; null or unknown names
     * return null.
     */
    public static MobileEnum getMobileEnum(String mobileName){
        if(mobileName == null){
            return null;
        }
        for(MobileEnum item : MobileEnum.values()) {
            if(item.name.equals(mobileName.toLowerCase())){
                return item;
            }
        }
        return null;
    }
}
