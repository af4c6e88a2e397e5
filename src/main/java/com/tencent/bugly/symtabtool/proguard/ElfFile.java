/*
 * Maps the whole file read-only and reads ELF fields by absolute offset, choosing the 32- or
 * 64-bit layout from is64 and the byte order that open sets. section(i) gives a section header's
 * offset, which sectionType, sectionOffset, sectionSize and sectionLink then read. buildId, abi
 * and SymtabExtractor build on these accessors. Instances come only from open, which checks the
 * header first.
 */
package com.tencent.bugly.symtabtool.proguard;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Reads an ELF file: its header, section headers and notes, in either class and byte order.
 */
public final class ElfFile {
    /**
     * ELF section types: the full symbol table, notes, and the dynamic symbol table.
     */
    static final int SHT_SYMTAB = 2;
    static final int SHT_NOTE = 7;
    static final int SHT_DYNSYM = 11;

    final ByteBuffer buf;
    final boolean is64;

    private ElfFile(ByteBuffer buf) {
        this.buf = buf;
        // Byte 4 of e_ident is the ELF class: 1 for 32-bit, 2 for 64-bit.
        this.is64 = buf.get(4) == 2;
    }

    /** Opens the file as ELF; null when it can't be read or is not ELF. */
    static ElfFile open(String path) {
        try (FileChannel channel = FileChannel.open(Paths.get(path), StandardOpenOption.READ)) {
            // A mapping stays valid after its channel is closed, so the buffer outlives this try
            // block.
            ByteBuffer buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
            // 52 bytes is the 32-bit ELF header size. The magic is read before the byte order is
            // set, so the default big-endian order matches the bytes 7f 'E' 'L' 'F'.
            if (buf.limit() < 52 || buf.getInt(0) != 0x7f454c46 || (buf.get(4) != 1 && buf.get(4) != 2)) {
                return null;
            }
            // Byte 5 of e_ident is the data encoding: 2 means big-endian, and any other value is
            // read as little-endian.
            buf.order(buf.get(5) == 2 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
            return new ElfFile(buf);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    int type() {
        return buf.getShort(16) & 0xffff;
    }

    int machine() {
        return buf.getShort(18) & 0xffff;
    }

    /** Reads an address-sized field: 8 bytes in 64-bit files, 4 in 32-bit ones. */
    long word(int pos) {
        // 32-bit values are masked to stay unsigned, so 0xfffffff0 gives 4294967280 and not a
        // negative number.
        return is64 ? buf.getLong(pos) : buf.getInt(pos) & 0xffffffffL;
    }

    int sectionCount() {
        // e_shnum, the section header count.
        return buf.getShort(is64 ? 0x3c : 0x30) & 0xffff;
    }

    /** Offset in the file of the header of section i. */
    int section(int i) {
        // e_shoff locates the section header table, and e_shentsize is each entry's size. Example:
        // a table at 0x1000 with 64-byte entries puts section 2 at 0x1080.
        long table = word(is64 ? 0x28 : 0x20);
        return (int) (table + (long) i * (buf.getShort(is64 ? 0x3a : 0x2e) & 0xffff));
    }

    int sectionType(int sh) {
        // sh_type sits at offset 4 in both layouts.
        return buf.getInt(sh + 4);
    }

    int sectionOffset(int sh) {
        // sh_offset, where the section's bytes start in the file.
        return (int) word(sh + (is64 ? 0x18 : 0x10));
    }

    int sectionSize(int sh) {
        return (int) word(sh + (is64 ? 0x20 : 0x14));
    }

    int sectionLink(int sh) {
        // sh_link; for a symbol table it is the index of its string table.
        return buf.getInt(sh + (is64 ? 0x28 : 0x18));
    }

    /** The NUL-terminated string at pos. */
    String string(int pos) {
        int end = pos;
        while (buf.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - pos];
        // An absolute bulk read, so the buffer position is left unchanged.
        buf.get(pos, bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** The GNU build-id as hex, or null when the file has none. */
    public static String readBuildId(String soFilePath) {
        ElfFile elf = open(soFilePath);
        return elf == null ? null : elf.buildId();
    }

    /** The Android ABI that the file is built for, or null for another machine. */
    public static String readAbi(String soFilePath) {
        ElfFile elf = open(soFilePath);
        return elf == null ? null : elf.abi();
    }

    String buildId() {
        for (int i = 0; i < sectionCount(); i++) {
            int sh = section(i);
            if (sectionType(sh) != SHT_NOTE) {
                continue;
            }
            int pos = sectionOffset(sh);
            int end = pos + sectionSize(sh);
            // Each note has a 12-byte header (name size, descriptor size, type), followed by a
            // name and a descriptor, each padded to 4 bytes.
            while (pos + 12 <= end) {
                int nameSize = buf.getInt(pos);
                int descSize = buf.getInt(pos + 4);
                int noteType = buf.getInt(pos + 8);
                // Padding example: a name size of 4 puts the descriptor at pos + 16, and a size of
                // 5 puts it at pos + 20.
                int desc = pos + 12 + ((nameSize + 3) & ~3);
                // NT_GNU_BUILD_ID, owner "GNU"
                if (noteType == 3 && nameSize == 4 && "GNU".equals(string(pos + 12))) {
                    StringBuilder hex = new StringBuilder();
                    for (int n = 0; n < descSize; n++) {
                        // %02x formats the byte as unsigned, so -1 gives "ff"; a 20-byte id yields
                        // 40 hex characters.
                        hex.append(String.format("%02x", buf.get(desc + n)));
                    }
                    return hex.toString();
                }
                pos = desc + ((descSize + 3) & ~3);
            }
        }
        return null;
    }

    String abi() {
        // e_machine values: 40 ARM, 183 AArch64, 3 x86, 62 x86-64 and 8 MIPS, where the ELF class
        // separates mips from mips64.
        switch (machine()) {
            case 40:
                return "armeabi";
            case 183:
                return "arm64-v8a";
            case 3:
                return "x86";
            case 62:
                return "x86_64";
            case 8:
                return is64 ? "mips64" : "mips";
            default:
                return null;
        }
    }
}
