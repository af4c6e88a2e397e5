/*
 * Turns the tool's command-line tokens, plus an optional settings file, into one options object
 * that SymtabExtractor and the rest of the tool read through getters. parse makes a fresh instance
 * and runs parseCommandLine, which walks the tokens and hands each value to a setter. setInputPath
 * scans the input with collectSoFiles and keeps only files that SoFileChecker accepts, storing
 * them in the shared soFiles vector. Settings, from -s or a settings.txt beside the jar, are
 * applied by loadSettings only to fields still at their defaults, and options after -s are applied
 * later, so command-line values take precedence. The private setters are synchronized on the
 * instance because they all write the same fields.
 */
package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.file.ConfigFile;
import com.tencent.bugly.symtabtool.common.upload.SymtabFileUploader;
import com.tencent.bugly.symtabtool.common.utils.Logger;
import com.tencent.bugly.symtabtool.proguard.SoFileChecker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Vector;

/**
 * Holds the options taken from the command line and from settings files. Instances come only from
 * parse(String[]), which returns null when parsing does not succeed.
 */
public class Arguments
{
	// SO files collected from the input path
	private Vector<File> soFiles;
	// directory that contains the input path
	private String inputDir;
	// output path of the symbol zip
	private String outputPath;
	// APP ID
	private String appId;
	// APP key
	private String appKey;
	// APP channel
	private String appChannel;
	// APP version
	private String appVersion;
	// APP package
	private String appPackage;
	// offset address
	private long offsetAddress;
	// upload flag
	private boolean upload;
	// debug flag
	private boolean debug;
	// mapping file path
	private String mappingPath;
	// Bugly version
	public String buglyVersion = null;
	// RQD flag
	private boolean rqd = false;
	
	/**
	 * Sets every field to the "not given" value that loadSettings and parseCommandLine test for:
	 * null strings, offset 0 and false flags. buglyVersion and rqd get the same defaults from
	 * their declarations.
	 */
	private Arguments()
	{
		soFiles = new Vector<File>();
		inputDir = null;
		outputPath = null;
		appId = null;
		appKey = null;
		appChannel = null;
		appVersion = null;
		appPackage = null;
		offsetAddress = 0L;
		upload = false;
		debug = false;
		mappingPath = null;
	}
	
	public final boolean isUpload()
	{
		return upload;
	}

	public final boolean isDebug()
	{
		return debug;
	}

	public final boolean isRqd()
	{
		return rqd;
	}

	/**
	 * Returns the live vector, not a copy, so a caller that adds or removes files changes what
	 * later callers see; it is never null, since the constructor creates it.
	 */
	public final Vector<File> getSoFiles()
	{
		return soFiles;
	}

	/**
	 * Public entry to the synchronized nameWithoutExtension; SymtabExtractor uses it to derive the
	 * zip name from the first collected SO file.
	 */
	public final String getNameWithoutExtension(String fullName)
	{
		return nameWithoutExtension(fullName);
	}

	/**
	 * Null until an input path is set. Once set it always ends with a separator, so callers append
	 * a file name directly, as SymtabExtractor does.
	 */
	public final String getInputDir()
	{
		return inputDir;
	}

	/**
	 * Returns the stored value without changing it. It is null when neither -o nor a settings file
	 * gave an accepted output, and in that case SymtabExtractor writes beside the input.
	 */
	public final String getOutputPath()
	{
		return outputPath;
	}

	public final String getAppPackage()
	{
		return appPackage;
	}

	/**
	 * Unlike the no-argument getter, this can change state: after it appends, getOutputPath() also
	 * returns the longer path.
	 */
	public final String getOutputPath(String fileName)
	{
		// Appends the file name only while the output path is an existing directory, and stores the
		// result. For example, "out" and "libtest.zip" give "out/libtest.zip". A later call
		// appends again if that path is also a directory.
		if ((outputPath != null) && (fileName != null))
		{
			if (new File(outputPath).isDirectory())
			{
				outputPath = (outputPath + File.separator + fileName);
			}
		}
		return outputPath;
	}

	public final String getAppId()
	{
		return appId;
	}

	public final String getAppKey()
	{
		return appKey;
	}

	public final String getAppVersion()
	{
		return appVersion;
	}

	public final String getAppChannel()
	{
		return appChannel;
	}

	public final String getMappingPath()
	{
		return mappingPath;
	}

	/**
	 * Parsed in base 16 from -oa or a settings offset, and 0 when absent. SymtabExtractor adds it
	 * to every function start and writes it in each symbol file's header.
	 */
	public final long getOffsetAddress()
	{
		return offsetAddress;
	}

	// collects SO files from a file or, recursively, from a directory
	private boolean collectSoFiles(File path)
	{
		// A path that is not a directory, including one that does not exist, takes the single-file
		// branch below and is reported there when it is not accepted.
		if (path.isDirectory())
		{
			File[] files = path.listFiles();
			if (files == null)
			{
				// A directory that cannot be listed is logged and skipped.
				Logger.error("Failed to list the directory: %s", path);
				files = new File[0];
			}
			for (File file : files)
			{
				if (file.isDirectory()) 
				{
					// The recursive result is ignored; every file found is collected in soFiles.
					collectSoFiles(file);
	        	}
	        	else
	        	{
	        		try 
	        		{
	        			// Only files that SoFileChecker.isSoFile accepts by canonical path are kept. A
	        			// path that cannot be resolved is logged and skipped.
	        			if (SoFileChecker.isSoFile(file.getCanonicalPath())) 
	        			{
	        				// soFiles keeps discovery order, and listFiles gives no guaranteed
	        				// order, so which SO comes first, and therefore names the zip, can
	        				// vary between systems.
	        				soFiles.add(file);
	        			}
	        		} 
	        		catch (IOException ex) 
	        		{
	        			Logger.error(ex);
	        		}
	        	}
	      	}
	    }
		else
		{
			try
			{
				if (SoFileChecker.isSoFile(path.getCanonicalPath())) 
				{
	        		// A single file is judged by its ELF header alone, so a shared object without
	        		// a .so suffix is still accepted.
	        		soFiles.add(path);
				}
				else
				{
					Logger.error("The file is not a SO file!");
				}
	      	}
			catch (IOException ex) 
			{
				Logger.error(ex);
			}
		}
		// True when any SO file has been collected so far, including by earlier calls, since
		// soFiles is never cleared.
		return !soFiles.isEmpty();
	}

	// sets the input path
	private synchronized boolean setInputPath(String path)
	{
		boolean isOK = false;
		if (path != null) 
		{
			File inPath = new File(path);
			// inputDir is set before scanning, so it stays non-null even when no SO file is found,
			// and parseCommandLine still counts the input as given. For "libs/libtest.so" it
			// becomes the absolute "libs" directory plus a separator. For a directory input it is
			// that directory's parent.
			inputDir = (inPath.getAbsoluteFile().getParent() + File.separator);
			// Each call adds to soFiles, so several -i options gather SO files from all of them,
			// while inputDir follows the last call.
			if (!collectSoFiles(inPath)) 
			{
				Logger.error("There is no SO file in the path: %s", path);
			}
			else
			{
				isOK = true;
			}
		}
		return isOK;
	}

	// file name without extension
	private synchronized String nameWithoutExtension(String fullName)
	{
		// getName drops the directories first, so a dot in a directory name, as in
		// "build.out/libfoo.so", does not cut anything.
		String outName = new File(fullName).getName();
		if (outName.contains(".")) 
		{
			// Cuts at the first dot, so "libtest.so.1" and "libtest.so" both give "libtest".
			outName = outName.substring(0, outName.indexOf("."));
		}
		return outName;
	}

	// parses the hexadecimal offset address
	private synchronized boolean setOffsetAddress(String addr)
	{
		boolean isOK = false;
		if (addr != null)
		{
			// Long.parseLong accepts a leading minus, so "-10" gives -16. A value above
			// 7fffffffffffffff overflows and fails like a bad format.
			try 
			{
				// Base 16 without a prefix: "1f00" gives 7936, while "0x1f00" fails. On failure
				// the previous offset is kept.
				offsetAddress = Long.parseLong(addr, 16);
				isOK = true;
			} 
			catch (NumberFormatException e) 
			{
				Logger.error("Failed to parse offset address: Wrong format!");
			}
		}
		return isOK;
	}

	// sets the output path
	private synchronized boolean setOutputPath(String path)
	{
		boolean isOK = false;
		if (path != null) 
		{
			File outDir = new File(path);
			// A path that is not an existing file is accepted whatever its suffix, and so is any
			// ".zip" path. Only an existing non-zip file is rejected, and the previous output is
			// left unchanged.
			if ((!outDir.isFile()) || (path.endsWith(".zip"))) 
			{
				// getPath keeps a relative path relative, so it resolves against the working
				// directory when the zip is written.
				outputPath = outDir.getPath();
				isOK = true;
			} 
			else 
			{
				Logger.warn("The output specified hasn't suffix of zip!");
			}
		}
		return isOK;
	}

	// loads values from a settings file that were not given on the command line
	private synchronized boolean loadSettings(String path)
	{
		boolean isOK = false;
		if (path != null)
		{
			ConfigFile config = ConfigFile.load(path);
			// A null result from ConfigFile.load leaves every field unchanged and makes the method
			// return false; the callers here ignore that result.
			if (config != null)
			{
				Map<String, String> data = config.getEntries();
				// Settings only fill values that are still unset, so anything already set on the
				// command line wins. The input is read only when no SO file has been collected
				// yet.
				if ((soFiles.isEmpty()) && (data.containsKey("input"))) 
				{
					// The result is ignored: an input with no SO file still sets inputDir, and
					// that alone lets parseCommandLine succeed.
					setInputPath(data.get("input"));
				}
				if ((outputPath == null) && (data.containsKey("output"))) 
				{
					setOutputPath(data.get("output"));
	      		}
				// id, key, package, version and channel are stored exactly as given, with no check
				// of their form.
				if ((appId == null) && (data.containsKey("id"))) 
				{
					appId = data.get("id");
				}
				if ((appKey == null) && (data.containsKey("key"))) 
				{
					appKey = data.get("key");
				}
				if ((appPackage == null) && (data.containsKey("package"))) 
				{
					appPackage = data.get("package");
	      		}
				if ((appVersion == null) && (data.containsKey("version"))) 
				{
					appVersion = data.get("version");
	      		}
				if ((appChannel == null) && (data.containsKey("channel"))) 
	      		{
	      			appChannel = data.get("channel");
	      		}
	      		// An offset of 0 counts as unset and can be replaced from the settings file.
	      		if ((offsetAddress == 0L) && (data.containsKey("offset"))) 
	      		{
	      			// A malformed offset in the file is logged by setOffsetAddress and leaves the
	      			// offset at 0.
	      			setOffsetAddress(data.get("offset"));
	      		}
	      		if ((buglyVersion == null) && (data.containsKey("bugly"))) 
	      		{
	      			// A bugly value from the settings file also chooses the usage text that is
	      			// printed when parsing fails.
	      			buglyVersion = data.get("bugly");
	      		}
	      		// A settings file can only switch a flag on, never off. Values are compared
	      		// case-insensitively, so "TRUE" is accepted.
	      		if ((!upload) && (data.containsKey("upload"))) 
	      		{
	      			String flag = data.get("upload");
	      			if (flag.toLowerCase().equals("true")) 
	      			{
	      				upload = true;
	      			}
	      			else if (flag.toLowerCase().equals("false")) 
	      			{
	      				upload = false;
	      			} 
	      			else 
	      			{
	      				Logger.warn("Setting of \"Upload\" should only be \"true\" or \"false\"");
	      			}
	      		}
	      		if ((!debug) && (data.containsKey("debug"))) 
	      		{
	      			String flag = data.get("debug");
	      			if (flag.toLowerCase().equals("true")) 
	      			{
	      				debug = true;
	      			}
	      			else if (flag.toLowerCase().equals("false")) 
	      			{
	      				debug = false;
	      			} 
	      			else 
	      			{
	      				Logger.warn("Setting of \"Debug\" should only be \"true\" or \"false\"");
	      			}
	      		}
	      		// True once the file was loaded, even if some entries were rejected.
	      		isOK = true;
			}
    	}
    	return isOK;
	}

	// parses the command line; prints the usage when nothing usable was given
  	private synchronized boolean parseCommandLine(String[] args)
  	{
  		if (args != null) 
  		{
  			boolean cmdLoaded = false;
  			// j is not advanced past an option's value, so the value is also matched against the
  			// option names on the next pass. Unrecognized tokens are ignored.
  			for (int j = 0; j < args.length; j++)
  			{
  				// Tokens are compared exactly and case-sensitively. Trace of "-i libs -o out.zip
  				// -u": pass 0 sets the input, pass 1 matches nothing for "libs", pass 2 sets the
  				// output, pass 3 ignores "out.zip" and pass 4 sets upload.
  				if (args[j].equals("-i")) 
  				{
  					if (j + 1 < args.length)
  					{
  						// The result is ignored, so an input without SO files does not stop
  						// parsing.
  						setInputPath(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						// A missing value ends parsing; options before it stay applied.
  						break;
  					}
  				} 
  				else if (args[j].equals("-o")) 
  				{
  					if (j + 1 < args.length)
  					{
  						setOutputPath(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-id")) 
  				{
  					if (j + 1 < args.length)
  					{
  						appId = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-key")) 
  				{
  					if (j + 1 < args.length)
  					{
  						appKey = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				}
  				else if (args[j].equals("-version")) 
  				{
  					if (j + 1 < args.length)
  					{
  						appVersion = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-channel")) 
  				{
  					if (j + 1 < args.length)
  					{
  						appChannel = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-package")) 
	        	{
  					if (j + 1 < args.length)
  					{
	          			appPackage = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-bugly")) 
  				{
  					if (j + 1 < args.length)
  					{
  						buglyVersion = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-mapping")) 
  				{
  					if (j + 1 < args.length)
  					{
  						mappingPath = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  				else if (args[j].equals("-s")) 
  				{
  					if (j + 1 < args.length) 
  					{
  						// Settings load at this point in the scan, not after it. A second -s loads
  						// another file, which can fill only what the first left unset.
  						loadSettings(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						// Even with its value missing, -s keeps the default settings file from
  						// being read.
  						cmdLoaded = true;
  						break;
  					}
  					// -s with a value suppresses the default settings.txt even when its own file
  					// could not be loaded, since the result of loadSettings is not checked.
  					cmdLoaded = true;
  				}
  				else if (args[j].equals("-u")) 
  				{
  					// -u, -d and -rqd take no value, and no option can switch a flag off.
  					upload = true;
  				} 
  				else if (args[j].equals("-d")) 
  				{
  					debug = true;
  				}
  				else if (args[j].equals("-rqd")) 
  				{
  					// rqd can be set only here; loadSettings reads no key for it.
  					rqd = true;
  				}
  				else if (args[j].equals("-oa")) 
  				{
  					if (j + 1 < args.length)
  					{
  						setOffsetAddress(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!");
  						break;
  					}
  				} 
  			}
  			// without -s, the settings.txt next to the jar is read
  			if (!cmdLoaded) 
  			{
  				// Without -s, settings.txt is looked up beside the running jar. The URL path is
  				// decoded as UTF-8 so that escapes such as %20 match the real file name.
  				URL jarPath = Arguments.class.getProtectionDomain().getCodeSource().getLocation();
  				String jarFilePath = null;
  				try
  				{
  					jarFilePath = URLDecoder.decode(jarPath.getPath(), "utf-8");
  					// Any other location, such as a classes directory, is used unchanged as the
  					// prefix.
  					if (jarFilePath.endsWith(".jar")) 
  					{
  						// Keeps the trailing slash: "/opt/tool/sym.jar" gives "/opt/tool/".
  						jarFilePath = jarFilePath.substring(0, jarFilePath.lastIndexOf("/") + 1);
  					}
  				} 
  				catch (Exception e) 
  				{
  					e.printStackTrace();
  				}
  				// If decoding failed, "settings.txt" is resolved against the working directory.
  				String jarFile = jarFilePath != null ? jarFilePath + "settings.txt" : "settings.txt";
  				File defaultCfg = new File(jarFile);
  				// A missing default file is skipped without a message.
  				if (defaultCfg.exists()) 
  				{
  					loadSettings(defaultCfg.getAbsolutePath());
  				}
  			}
  			// Parsing succeeds when -i was given, even if it found no SO file, or when uploading
  			// with a mapping path. Otherwise usage is printed and parse(String[]) returns null.
  			if ((inputDir != null) || ((upload) && (mappingPath != null))) 
  			{
  	  			return true;
  			}
  			
  			// The 2.x usage text is chosen only when -bugly is exactly "2.x".
  			if ((buglyVersion != null) && (buglyVersion.equals(SymtabFileUploader.BUGLY_VERSION_2X))) 
  			{
  				// Usage goes straight to System.out, so it is shown even when Logger has no
  				// printer.
  				System.out.println("\nBugly(bugly.qq.com)符号表工具Android版 -- Bugly Symtab Tool for Android\n-----------------------------------------------------------------------"+
  						"\n通过本工具可以提取出SO文件中的符号信息，用于还原Native堆栈! -- The tool help to get symbols from ELF SO File for retracing native stack!\n");
  						
  				System.out.println("用法 -- Usage\n Java -jar buglySymbolAndroid.jar -i <input> [-o <output>] [-d] "+
  										"[-s <setting file>] [-u -id <APP ID> -key <APP key>] "+
  										"[-mapping <mapping file> -version <APP version> -channel <APP channel>]\n");
  							      
  				System.out.println("参数说明 -- Introduction for arguments"+
  							        "\n -i    指定文件路径，可指定目录 -- File path which contain debug info"+
  							        "\n -o    输出的符号表zip文件的路径，必须是zip文件 -- The output symbol.zip file path, it need to be named *.zip"+
  							        "\n -d    开启调试模式 -- Open debug mode"+
  							        "\n -s    指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file"+
  							        "\n -u    上传 -- Upload to Bugly"+
  							        "\n -id   APP ID -- APP ID of Bugly"+
  							        "\n -key  APP key -- APP key of Bugly"+
  							        "\n -mapping  mapping文件 -- mapping file"+
  							        "\n -version  APP版本 -- APP version"+
  							        "\n -channel  APP渠道 -- APP channel\n");
  			}
  			else 
  			{
  				System.out.println("\nBugly(bugly.qq.com)符号表工具Android版 -- Bugly Symtab Tool for Android\n-----------------------------------------------------------------------"+
  						  "\n通过本工具可以提取出SO文件中的符号信息，用于还原Native堆栈! -- The tool help to get symbols from ELF SO File for retracing native stack!\n");

  				System.out.println("用法 -- Usage\n Java -jar buglySymbolAndroid.jar -i <input> [-o <output>] [-d] "+
  								"[-s <settings file>] [-u -id <APP ID> -key <APP key> -package <APP package> -version <APP version> -channel <APP channel>] "+
  								"[-mapping <mapping file>]\n");
  							      
  				System.out.println("参数说明 -- Introduction for arguments"+
  							        "\n -i        指定文件路径，可指定目录 -- File path which contain debug info"+
  							        "\n -o        输出的符号表zip文件的路径，必须是zip文件-- The output symbol.zip file path, it need to be named *.zip"+
  							        "\n -d        开启调试模式 -- Open debug mode"+
  							        "\n -s        指定配置文件（默认读取JAR目录下的“settings.txt”文件） -- Specify the setting file"+
  							        "\n -u        上传 -- Upload to Bugly"+
  							        "\n -id       APP ID -- APP ID of Bugly"+
  							        "\n -key      APP key -- APP key of Bugly"+
  							        "\n -package  APP包名 -- APP package name"+
  							        "\n -version  APP版本 -- APP version"+
  							        "\n -channel  APP渠道 -- APP channel"+
  							        "\n -mapping  mapping文件 -- mapping file\n");
  			}
  		}
  		// A null args array returns false without printing usage.
  		return false;
  	}

  	/**
  	 * Each call builds a fresh instance, so SO files and flags never carry over between calls. A
  	 * failed parse drops the instance along with anything it collected.
  	 */
  	public static Arguments parse(String[] args)
  	{
  		Arguments instance = new Arguments();
  		// Null signals that parsing did not succeed.
  		return !instance.parseCommandLine(args) ? null : instance;
  	}
}
