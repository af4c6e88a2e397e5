/*
 * Turns every SO file collected in Arguments into one text symbol file inside a single zip.
 * extract chooses the zip path from the input and output options. It then opens each SO with
 * ElfFile, names an entry after its ABI and file name, and writes the text that symtab builds.
 * symtab reads the preferred ELF symbol table, keeps defined functions, shifts each start by the
 * offset option and sorts them by address.
 */
package com.tencent.bugly.symtabtool.proguard;

import com.tencent.bugly.symtabtool.android.Arguments;
import com.tencent.bugly.symtabtool.common.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Extracts the function symbols of the SO files found into one zip.
 */
public final class SymtabExtractor {
    /**
     * One output line; start already includes the offset.
     */
    private record Function(long start, long size, String name) {
    }

    /** Writes the zip and returns its path; null when no SO file was found or it could not be written. */
    public static String extract(Arguments args) {
        // Returns before any file is created when there is nothing to extract.
        if (args.getSoFiles().isEmpty()) {
            return null;
        }
        // Named after the first collected SO: "libfoo.so" gives "libfoo.zip".
        String zipName = args.getNameWithoutExtension(args.getSoFiles().get(0).getName()) + ".zip";
        // Without an output option the zip goes beside the input, for example
        // "/abs/libs/libfoo.zip". An output directory gets the name appended, and a zip path is
        // used as it is.
        String zipPath = args.getOutputPath() == null ? args.getInputDir() + zipName : args.getOutputPath(zipName);
        Logger.info("Extracting symbols into: %s", zipPath);
        // Entry names already written: two SO files with the same name and ABI from different
        // directories would collide, so the later one is skipped.
        Set<String> entries = new HashSet<String>();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File so : args.getSoFiles()) {
                ElfFile elf = ElfFile.open(so.getPath());
                String arch = elf.abi();
                // For example "arm64-v8a/libfoo.so.symtab".
                String entry = arch + "/" + so.getName() + ".symtab";
                if (!entries.add(entry)) {
                    Logger.warn("Skipped %s: the zip already holds %s", so.getPath(), entry);
                    continue;
                }
                Logger.debug("Extracting symbols of: %s", so.getPath());
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(symtab(elf, so.getName(), arch, args.getOffsetAddress()).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        } catch (IOException e) {
            Logger.error(e);
            return null;
        }
        Logger.info("Symbol file written: %s", zipPath);
        return zipPath;
    }

    /** The symbol file of one SO: a header, then start, size and name of each function, by start. */
    private static String symtab(ElfFile elf, String soName, String arch, long offset) {
        // .symtab has every function; a stripped SO keeps only the exported ones in .dynsym
        int table = -1;
        for (int i = 0; i < elf.sectionCount(); i++) {
            int type = elf.sectionType(elf.section(i));
            // Any .symtab replaces the chosen table, while .dynsym is taken only when nothing is
            // chosen yet, so .symtab wins whatever the section order.
            if (type == ElfFile.SHT_SYMTAB || (type == ElfFile.SHT_DYNSYM && table < 0)) {
                table = i;
            }
        }
        List<Function> functions = new ArrayList<Function>();
        if (table >= 0) {
            int sh = elf.section(table);
            // sh_link names the string table, and each symbol's name is an offset into it.
            int strings = elf.sectionOffset(elf.section(elf.sectionLink(sh)));
            // Elf32_Sym entries are 16 bytes and Elf64_Sym entries are 24 bytes; the two layouts
            // order their fields differently.
            int entrySize = elf.is64 ? 24 : 16;
            int end = elf.sectionOffset(sh) + elf.sectionSize(sh);
            for (int pos = elf.sectionOffset(sh); pos + entrySize <= end; pos += entrySize) {
                // st_info, whose low 4 bits are the symbol type.
                int info = elf.buf.get(pos + (elf.is64 ? 4 : 12));
                // st_shndx; 0 (SHN_UNDEF) marks a symbol imported from elsewhere.
                int shndx = elf.buf.getShort(pos + (elf.is64 ? 6 : 14)) & 0xffff;
                // STT_FUNC, defined in the file
                if ((info & 0xf) == 2 && shndx != 0) {
                    long value = elf.word(pos + (elf.is64 ? 8 : 4));
                    long size = elf.word(pos + (elf.is64 ? 16 : 8));
                    // st_name is at offset 0 in both layouts. Example: value 0x1000 with offset
                    // 0x200 gives start 0x1200.
                    functions.add(new Function(value + offset, size, elf.string(strings + elf.buf.getInt(pos))));
                }
            }
        }
        // Unsigned comparison, so addresses with the top bit set sort last rather than first.
        functions.sort((x, y) -> Long.compareUnsigned(x.start(), y.start()));
        Logger.debug("%d functions in %s", functions.size(), soName);
        StringBuilder out = new StringBuilder();
        out.append("SO name: ").append(soName).append('\n')
            .append("Arch: ").append(arch).append('\n')
            .append("UUID: ").append(elf.buildId()).append('\n')
            .append("Offset: ").append(Long.toHexString(offset)).append('\n');
        for (Function function : functions) {
            // Tab-separated lowercase hex without a prefix, for example "1200\t40\tfoo".
            out.append(Long.toHexString(function.start())).append('\t')
                .append(Long.toHexString(function.size())).append('\t')
                .append(function.name()).append('\n');
        }
        return out.toString();
    }
}
