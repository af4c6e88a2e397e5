/*
 * Command-line entry point that extracts a symbol table from a native library and can upload it
 * with a Java mapping file. main parses the arguments and runs the extractor. It then records its
 * results in the static fields symtabFileName, extracted and uploaded, which can be read after
 * main returns. One UploadInfo object is reused for both uploads. The native symbol file goes
 * first, and the mapping file is sent after it.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.upload.SymtabFileUploader;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.common.utils.LogPrinter;
import com.tencent.bugly.symtabtool.proguard.ElfFile;
import com.tencent.bugly.symtabtool.proguard.SymtabExtractor;

import java.io.File;

public class SymtabToolAndroid 
{
	public static final String SYMTAB_TOOL_VERSION = "2.6.7";
	public static boolean isDebug = false;
	public static String symtabFileName = null;
	public static boolean extracted = false;
	public static boolean uploaded = false;
	
	/*
	 * 获取so文件uuid
	 */
	public static String getSoFileUuid(String soFilePath)
	{
		return ElfFile.readBuildId(soFilePath);
	}
	
	/*
	 * 获取SO文件支持的平台
	 */
	public static String getSoFileArch(String soFilePath)
	{
		return ElfFile.readAbi(soFilePath);
	}
	
	public static void setLogPrinter()
	{
		Logger.setPrinter(new LogPrinter());
	}
	
	public static void setDebugMode(boolean isDebug)
	{
		Logger.setDebugMode(isDebug);
	}

	public static void main(String[] args) 
	{
		setLogPrinter();
		// When the static isDebug flag is set, the real command line is replaced by a fixed
		// argument list.
		if(isDebug)
		{
			String argus[] = {"-d", "-u", "-mapping", "..\\TestLibs\\Android\\mapping.txt", "-package", "com.tencent.bugly.demo", "-version", "5.4", "-id", "YOUR_APP_ID", "-key", "YOUR_APP_KEY", "-i", "..\\TestLibs\\Android\\libtest.so"};
			args = argus;
		}
		// 命令解析
	    Arguments arguments = Arguments.parse(args);

	    // A null parse result skips all work and leaves the static result fields as they were.
	    if (arguments != null) 
	    {
	    	setDebugMode(arguments.isDebug());
	      
	    	symtabFileName = SymtabExtractor.extract(arguments);
	    	extracted = (symtabFileName != null);
	      
	    	boolean isUploadSuccess = false;
	      
	    	if (arguments.isUpload()) 
	    	{
	    		SymtabFileUploader.UploadInfo info = new SymtabFileUploader.UploadInfo();
	    		info.appId = arguments.getAppId();
	    		info.appKey = arguments.getAppKey();
	    		info.appVersion = arguments.getAppVersion();
	    		info.appPackage = arguments.getAppPackage();
	    		info.buglyVersion = arguments.buglyVersion;
	    		info.isRqd = arguments.isRqd();

	    		// This starts as true so that the mapping file is still uploaded when extraction
	    		// produced no symbol file.
	    		isUploadSuccess = true;

	    		if (symtabFileName != null) 
	    		{
	    			info.symbolType = SymtabFileUploader.UploadInfo.SYMBOL_TYPE_NATIVE;
	    			info.file = new File(symtabFileName);
	    			info.fileName = info.file.getName();
	    			isUploadSuccess = SymtabFileUploader.uploadSymtabFile(info);
	    		}
	      
	    		// the mapping file is only uploaded after the symbol file succeeded
	    		if ((arguments.getMappingPath() != null) && isUploadSuccess) 
	    		{
	    			// Because info is reused, appId, appKey, version and package carry over. Only
	    			// symbolType, file and fileName are overwritten, and appChannel is set only
	    			// for the mapping upload.
	    			info.symbolType = SymtabFileUploader.UploadInfo.SYMBOL_TYPE_JAVA;
	    			File mappingFile = new File(arguments.getMappingPath());
	    			// For example, an existing "mapping.txt" passes this check, while
	    			// "mapping.map" or a missing file is logged and the upload counts as failed.
	    			if ((mappingFile.exists()) && (mappingFile.getName().endsWith(".txt"))) 
	    			{
	    				info.appChannel = arguments.getAppChannel();
	    				info.file = mappingFile;
	    				info.fileName = info.file.getName();
	    				isUploadSuccess = SymtabFileUploader.uploadSymtabFile(info);
	    			} 
	    			else 
	    			{
	    				Logger.error("Mapping file to upload is not valid: %s", mappingFile.getAbsolutePath());
	    				isUploadSuccess = false;
	    			}
	    		}
	    	}
	    
	    	// This stays false when no upload was requested.
	    	uploaded = isUploadSuccess;
	    }
	}
}
