package com.tencent.bugly.symtabtool.proguard;

public final class j {
    /** True for an ELF shared object (type ET_DYN). */
    public static boolean b(String path) {
        k elf = k.open(path);
        return elf != null && elf.type() == 3;
    }
}
