package com.tencent.bugly.symtabtool.android;

import com.tencent.bugly.symtabtool.common.file.ConfigFile;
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
 * a(String[]), which returns null when parsing does not succeed.
 */
public class a
{
	// SO files collected from the input path
	private Vector<File> b_3;
	// directory that contains the input path
	private String d;
	// output path of the symbol zip
	private String c;
	// APP ID
	private String e;
	// APP key
	private String f;
	// APP channel
	private String g;
	// APP version
	private String h;
	// APP package
	private String i;
	// offset address
	private long j_2;
	// upload flag
	private boolean k;
	// debug flag
	private boolean l;
	// mapping file path
	private String m;
	// Bugly version
	public String a_4 = null;
	// RQD flag
	private boolean n = false;
	
	private a()
	{
		b_3 = new Vector<File>();
		d = null;
		c = null;
		e = null;
		f = null;
		g = null;
		h = null;
		i = null;
		j_2 = 0L;
		k = false;
		l = false;
		m = null;
	}
	
	public final boolean a()
	{
		return k;
	}

	public final boolean b()
	{
		return l;
	}

	public final boolean c()
	{
		return n;
	}

	public final Vector<File> d()
	{
		return b_3;
	}

	public final String a(String fullName)
	{
		return d(fullName);
	}

	public final String e()
	{
		return d;
	}

	public final String f()
	{
		return c;
	}

	public final String g()
	{
		return i;
	}

	public final String b(String appName)
	{
		// Appends the app name only while the output path is an existing directory, and stores the
		// result. For example, "out" and "libtest.zip" give "out/libtest.zip". A later call
		// appends again if that path is also a directory.
		if ((c != null) && (appName != null))
		{
			if (new File(c).isDirectory())
			{
				c = (c + File.separator + appName);
			}
		}
		return c;
	}

	public final String h()
	{
		return e;
	}

	public final String i()
	{
		return f;
	}

	public final String j()
	{
		return h;
	}

	public final String k()
	{
		return g;
	}

	public final String l()
	{
		return m;
	}

	public final long m()
	{
		return j_2;
	}

	// collects SO files from a file or, recursively, from a directory
	private boolean a(File path)
	{
		if (path.isDirectory())
		{
			File[] files = path.listFiles();
			if (files == null)
			{
				// A directory that cannot be listed is logged and skipped.
				Logger.error("Failed to list the directory: %s", new Object[] { path });
				files = new File[0];
			}
			for (File file : files)
			{
				if (file.isDirectory()) 
				{
					// The recursive result is ignored; every file found is collected in b_3.
					a(file);
	        	}
	        	else
	        	{
	        		try 
	        		{
	        			// Only files that SoFileChecker.isSoFile accepts by canonical path are kept. A
	        			// path that cannot be resolved is logged and skipped.
	        			if (SoFileChecker.isSoFile(file.getCanonicalPath())) 
	        			{
	        				b_3.add(file);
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
	        		b_3.add(path);
				}
				else
				{
					Logger.error("The file is not a SO file!", new Object[0]);
				}
	      	}
			catch (IOException ex) 
			{
				Logger.error(ex);
			}
		}
		// True when any SO file has been collected so far, including by earlier calls, since b_3
		// is never cleared.
		return !b_3.isEmpty();
	}

	// sets the input path
	private synchronized boolean c(String path)
	{
		boolean isOK = false;
		if (path != null) 
		{
			File inPath = new File(path);
			// d is set before scanning, so it stays non-null even when no SO file is found, and
			// b() still counts the input as given. For "libs/libtest.so" it becomes the absolute
			// "libs" directory plus a separator. For a directory input it is that directory's
			// parent.
			d = (inPath.getAbsoluteFile().getParent() + File.separator);
			if (!a(inPath)) 
			{
				Logger.error("There is no SO file in the path: %s", new Object[] { path });
			}
			else
			{
				isOK = true;
			}
		}
		return isOK;
	}

	// file name without extension
	private synchronized String d(String fullName)
	{
		String outName = new File(fullName).getName();
		if (outName.contains(".")) 
		{
			// Cuts at the first dot, so "libtest.so.1" and "libtest.so" both give "libtest".
			outName = outName.substring(0, outName.indexOf("."));
		}
		return outName;
	}

	// parses the hexadecimal offset address
	private synchronized boolean e(String addr)
	{
		boolean isOK = false;
		if (addr != null)
		{
			try 
			{
				// Base 16 without a prefix: "1f00" gives 7936, while "0x1f00" fails. On failure
				// the previous offset is kept.
				j_2 = Long.parseLong(addr, 16);
				isOK = true;
			} 
			catch (NumberFormatException e) 
			{
				Logger.error("Failed to parse offset address: Wrong format!", new Object[0]);
			}
		}
		return isOK;
	}

	// sets the output path
	private synchronized boolean f(String path)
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
				c = outDir.getPath();
				isOK = true;
			} 
			else 
			{
				Logger.warn("The output specified hasn't suffix of zip!", new Object[0]);
			}
		}
		return isOK;
	}

	// loads values from a settings file that were not given on the command line
	private synchronized boolean g(String path)
	{
		boolean isOK = false;
		if (path != null)
		{
			ConfigFile config = ConfigFile.load(path);
			if (config != null)
			{
				Map<String, String> data = config.getEntries();
				// Settings only fill values that are still unset, so anything already set on the
				// command line wins. The input is read only when no SO file has been collected
				// yet.
				if ((b_3.isEmpty()) && (data.containsKey("input"))) 
				{
					c((String)data.get("input"));
				}
				if ((c == null) && (data.containsKey("output"))) 
				{
					f((String)data.get("output"));
	      		}
				if ((e == null) && (data.containsKey("id"))) 
				{
					e = ((String)data.get("id"));
				}
				if ((f == null) && (data.containsKey("key"))) 
				{
					f = ((String)data.get("key"));
				}
				if ((i == null) && (data.containsKey("package"))) 
				{
					i = ((String)data.get("package"));
	      		}
				if ((h == null) && (data.containsKey("version"))) 
				{
					h = ((String)data.get("version"));
	      		}
				if ((g == null) && (data.containsKey("channel"))) 
	      		{
	      			g = ((String)data.get("channel"));
	      		}
	      		// An offset of 0 counts as unset and can be replaced from the settings file.
	      		if ((j_2 == 0L) && (data.containsKey("offset"))) 
	      		{
	      			e((String)data.get("offset"));
	      		}
	      		if ((a_4 == null) && (data.containsKey("bugly"))) 
	      		{
	      			a_4 = ((String)data.get("bugly"));
	      		}
	      		// A settings file can only switch a flag on, never off. Values are compared
	      		// case-insensitively, so "TRUE" is accepted.
	      		if ((!k) && (data.containsKey("upload"))) 
	      		{
	      			String flag = (String)data.get("upload");
	      			if (flag.toLowerCase().equals("true")) 
	      			{
	      				k = true;
	      			}
	      			else if (flag.toLowerCase().equals("false")) 
	      			{
	      				k = false;
	      			} 
	      			else 
	      			{
	      				Logger.warn("Setting of \"Upload\" should only be \"true\" or \"false\"", new Object[0]);
	      			}
	      		}
	      		if ((!l) && (data.containsKey("debug"))) 
	      		{
	      			String flag = (String)data.get("debug");
	      			if (flag.toLowerCase().equals("true")) 
	      			{
	      				l = true;
	      			}
	      			else if (flag.toLowerCase().equals("false")) 
	      			{
	      				l = false;
	      			} 
	      			else 
	      			{
	      				Logger.warn("Setting of \"Debug\" should only be \"true\" or \"false\"", new Object[0]);
	      			}
	      		}
	      		// True once the file was loaded, even if some entries were rejected.
	      		isOK = true;
			}
    	}
    	return isOK;
	}

	// parses the command line; prints the usage when nothing usable was given
  	private synchronized boolean b(String[] args)
  	{
  		if (args != null) 
  		{
  			boolean cmdLoaded = false;
  			// j is not advanced past an option's value, so the value is also matched against the
  			// option names on the next pass. Unrecognized tokens are ignored.
  			for (int j = 0; j < args.length; j++)
  			{
  				if (args[j].equals("-i")) 
  				{
  					if (j + 1 < args.length)
  					{
  						c(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						// A missing value ends parsing; options before it stay applied.
  						break;
  					}
  				} 
  				else if (args[j].equals("-o")) 
  				{
  					if (j + 1 < args.length)
  					{
  						f(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-id")) 
  				{
  					if (j + 1 < args.length)
  					{
  						e = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-key")) 
  				{
  					if (j + 1 < args.length)
  					{
  						f = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				}
  				else if (args[j].equals("-version")) 
  				{
  					if (j + 1 < args.length)
  					{
  						h = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-channel")) 
  				{
  					if (j + 1 < args.length)
  					{
  						g = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-package")) 
	        	{
  					if (j + 1 < args.length)
  					{
	          			i = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-bugly")) 
  				{
  					if (j + 1 < args.length)
  					{
  						a_4 = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-mapping")) 
  				{
  					if (j + 1 < args.length)
  					{
  						m = args[(j + 1)];
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  				else if (args[j].equals("-s")) 
  				{
  					if (j + 1 < args.length) 
  					{
  						g(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						// Even with its value missing, -s keeps the default settings file from
  						// being read.
  						cmdLoaded = true;
  						break;
  					}
  					cmdLoaded = true;
  				}
  				else if (args[j].equals("-u")) 
  				{
  					k = true;
  				} 
  				else if (args[j].equals("-d")) 
  				{
  					l = true;
  				}
  				else if (args[j].equals("-rqd")) 
  				{
  					n = true;
  				}
  				else if (args[j].equals("-oa")) 
  				{
  					if (j + 1 < args.length)
  					{
  						e(args[(j + 1)]);
  					} 
  					else 
  					{
  						Logger.error("The arguments are not enough!", new Object[0]);
  						break;
  					}
  				} 
  			}
  			// without -s, the settings.txt next to the jar is read
  			if (!cmdLoaded) 
  			{
  				// Without -s, settings.txt is looked up beside the running jar. The URL path is
  				// decoded as UTF-8 so that escapes such as %20 match the real file name.
  				URL jarPath = a.class.getProtectionDomain().getCodeSource().getLocation();
  				String jarFilePath = null;
  				try
  				{
  					jarFilePath = URLDecoder.decode(jarPath.getPath(), "utf-8");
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
  				if (defaultCfg.exists()) 
  				{
  					g(defaultCfg.getAbsolutePath());
  				}
  			}
  			// Parsing succeeds when -i was given, even if it found no SO file, or when uploading
  			// with a mapping path. Otherwise usage is printed and a(String[]) returns null.
  			if ((d != null) || ((k) && (m != null))) 
  			{
  	  			return true;
  			}
  			
  			// The 2.x usage text is chosen only when -bugly is exactly "2.x".
  			if ((a_4 != null) && (a_4.equals("2.x"))) 
  			{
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

  	public static a a(String[] args)
  	{
  		a instance = new a();
  		// Null signals that parsing did not succeed.
  		return !instance.b(args) ? null : instance;
  	}
}
