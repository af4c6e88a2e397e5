/*
 * Filters input paths down to ELF shared objects; Arguments uses it while collecting SO files.
 */
package com.tencent.bugly.symtabtool.proguard;

public final class SoFileChecker {
    /** True for an ELF shared object (type ET_DYN). */
    public static boolean isSoFile(String path) {
        ElfFile elf = ElfFile.open(path);
        return elf != null && elf.type() == 3;
    }
}
