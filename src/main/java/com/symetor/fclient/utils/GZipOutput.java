/*
 * Packs a list of files into a .tar.gz and unpacks a .tar.gz into a directory, on top of a
 * GZIPOutputStream subclass that adds only setLevel. Gzip works in two passes. It first writes an
 * uncompressed tar beside the target, then gzips that tar into the target and deletes it.
 * unGzipFile streams the archive through GZIP and tar readers and checks each entry name with
 * resolveEntry before it creates anything. Copy buffers are 102,400 bytes for inputs over
 * 20,971,520 bytes and 10,240 bytes otherwise.
 */
package com.symetor.fclient.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;
import org.apache.tools.tar.TarOutputStream;

/**
 * GZIP output stream with tar.gz packing and unpacking helpers.
 * 
 */

public class GZipOutput extends GZIPOutputStream {
    
    private static final int LARGEBUFSIZE=1024*100;
    
    private static final int NORMALBUFSIZE=1024*10;
    
    private static final long LARGEFILESIZE=1024*1024*20;
	/**
	 * 构造函数
	 * 
	 * @param out
	 * @param size
	 * @throws IOException
	 */
	public GZipOutput(OutputStream out, int size) throws IOException {
		super(out, size);
	}

	/**
	 * 构造函数
	 * 
	 * @param out
	 * @throws IOException
	 */
	public GZipOutput(OutputStream out) throws IOException {
		super(out);
	}

	/**
	 * 压缩级别1-9 默认：Deflater.DEFAULT_COMPRESSION 9 压缩质量最好
	 * 
	 * @param level
	 */
	public void setLevel(int level) {
		// def is the Deflater inherited from DeflaterOutputStream, so the new level applies to
		// data deflated after this call.
		def.setLevel(level);
	}
	
	
	/**
	 * targzipFilePath must contain ".gz", because the tar path is everything before its first
	 * occurrence: "/data/a.tar.gz" gives "/data/a.tar". A path without ".gz" makes substring
	 * throw. On success the target path is returned unchanged.
	 */
	public static String Gzip(List<String> list,String targzipFilePath) throws Exception {
		String outputUrl=targzipFilePath.substring(0,targzipFilePath.indexOf(".gz"));
		FileOutputStream fout= null;
		TarOutputStream tout=null;
		FileInputStream tarin=null;
		FileOutputStream gzFile=null;
		GZIPOutputStream gzout=null;
		File fdel=null;
		
		try {
			fout= new FileOutputStream(outputUrl);
			tout=new TarOutputStream(fout);
			boolean flag=true;
			for(int i=0;i<list.size();i++) {
				FileInputStream fin =null;
				try {
					File file=new File(list.get(i));
					int BUFSIZE=file.length()>LARGEFILESIZE?LARGEBUFSIZE:NORMALBUFSIZE; 
					fin=new FileInputStream(list.get(i));
					TarEntry tarEn=new TarEntry(file);
					// Only the bare file name is stored, so folders are dropped, and two inputs
					// with the same name become two entries with the same name.
					tarEn.setName(file.getName());
					tout.putNextEntry(tarEn);
					int lengths=-1;
					byte [] buffer=new byte[BUFSIZE];
					while ((lengths = fin.read(buffer,0,BUFSIZE)) != -1) {
						tout.write(buffer, 0,lengths);
					}
				}catch(Exception e) {
					flag=false;
					throw e;
				}finally {
		           if(tout!=null) tout.closeEntry();
		           if(fin!=null) fin.close();
		           // When an entry fails, both tar streams are closed here before the exception
		           // propagates; the outer finally closes them again and ignores any error.
		           if(!flag) {
		               if(tout!=null)	tout.close();
		               if(fout!=null)	fout.close();
		           }
				}
			}
	        // finish writes the tar's closing records, so the tar must be finished before the
	        // second pass reads it back for compression.
	        tout.finish();
	        fout.flush();
		} catch (Exception e) {
			throw e;
		}finally {
 			try {if(tout!=null) tout.close();}catch(Exception e) {}
			try {if(fout!=null) fout.close();}catch(Exception e) {}
		}
		try{
			gzFile=new FileOutputStream(targzipFilePath);
			gzout=new GZIPOutputStream(gzFile);
			tarin=new FileInputStream(outputUrl);
			fdel=new File(outputUrl);
			int BUFSIZE=fdel.length()>LARGEFILESIZE?LARGEBUFSIZE:NORMALBUFSIZE; 
			int lengths=-1;
			byte [] buffer=new byte[BUFSIZE];
			while ((lengths = tarin.read(buffer,0,BUFSIZE)) != -1) {
				gzout.write(buffer, 0,lengths);
			}
			gzout.flush();
			gzFile.flush();
		}catch(Exception ex) {
			throw ex;
		}finally {
			try {if(gzout!=null) gzout.close();}catch(Exception ex) {}
			try {if(gzFile!=null) gzFile.close();}catch(Exception ex) {}
			try {if(tarin!=null) tarin.close();}catch(Exception ex) {}
			// The intermediate tar is deleted whether or not compression succeeded.
			if(fdel!=null) fdel.delete();
		}	
		return targzipFilePath;
	}
	
	/** 
     * 解压tar.gz文件 
     * @param inputUrl tar.gz文件路径 
     * @param outputDir 要解压到某个指定的目录下 
     */  
         public static void unGzipFile(String inputUrl, String outputDir) throws Exception {  
             TarInputStream tarIn = null;  
             File file = new File(inputUrl);  
             // With a null outputDir, entries are extracted next to the archive.
             if(outputDir==null){outputDir=file.getParent();}  
             try{  
                 tarIn = new TarInputStream(new GZIPInputStream(  
                         new FileInputStream(file)  
                         ));  
                 TarEntry entry = null;  
                 while ( (entry = tarIn.getNextEntry()) != null) {  
                     //创建文件  
                     if(entry.isDirectory()){  
                        // Directory entries are path-checked first, so a rejected name throws
                        // before any directory is made.
                        resolveEntry(outputDir, entry.getName());  
                        createDirectory(outputDir, entry.getName());  
                     }else {    
					   File tmpFile = resolveEntry(outputDir, entry.getName());  
                       //创建目录  
                       createDirectory(tmpFile.getParent()+"/",null);  
                       OutputStream out = null;  
                       try{  
                         out = new FileOutputStream(tmpFile);  
                         int BUFSIZE=tmpFile.length()>LARGEFILESIZE?LARGEBUFSIZE:NORMALBUFSIZE; 
                         int lengths=-1;
                         byte [] buffer=new byte[BUFSIZE];
                         // tarIn.read returns -1 at the end of the current entry's data, so each
                         // output file receives only its own bytes.
                         while ((lengths = tarIn.read(buffer,0,BUFSIZE)) != -1) {
                            out.write(buffer, 0,lengths);
                         }
                       }catch (IOException ex){  
                           throw ex;  
                       }finally {  
                           if (out!=null)  
                               out.close();  
                       }  
                    }                    
                   }  
                   }catch(Exception e){  
                       throw e;  
                   }finally{ 
                       try{  
                          if(tarIn!=null)  
                             tarIn.close();  
                       }catch(Exception ex){  
                    }  
                }
         }  
         
  
        /**
         * Rejects names that resolve outside outputDir by comparing canonical paths, each with a
         * separator appended. With outputDir "/out", "a/b" gives "/out/a/b/" and passes.
         * "../etc/x" gives "/etc/x/" and throws. "../outside/x" also throws, because "/outside/x/"
         * does not start with "/out/".
         */
        private static File resolveEntry(String outputDir, String entryName) throws IOException {
           String basePath = new File(outputDir + "/").getCanonicalPath();
           if (!basePath.endsWith(File.separator)) {
               basePath = basePath + File.separator;
           }
           File target = new File(outputDir + "/" + entryName);
           if (!(target.getCanonicalPath() + File.separator).startsWith(basePath)) {
               throw new IOException("Entry is outside of the target dir: " + entryName);
           }
           return target;
        }

        /** 
         * 构建目录 
         * @param outputDir 
         * @param subDir 
         */  
        public static void createDirectory(String outputDir,String subDir){  
           File file = new File(outputDir);  
           // A null or blank subDir means only outputDir itself is ensured; the result of mkdirs
           // is not checked.
           if(!(subDir == null || subDir.trim().isEmpty())){//子目录不为空  
               file = new File(outputDir + "/" + subDir);  
           }  
           if(!file.exists()){  
               file.mkdirs();   
           }  
        }     

}
