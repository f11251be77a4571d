/*
 * File helpers that remove directories recursively, unpack zip archives into a folder, copy one
 * file, and read whole files into byte arrays, either plain or decrypted through
 * DecryptInputStream. clearDirectory and deleteDirectory call each other: one deletes the contents
 * and the other deletes the directory, level by level down the tree. Most methods catch I/O
 * failures and print the stack trace. readFileBytes rethrows instead.
 */
package com.veldero.reader.util;

import com.veldero.reader.util.crypto.DecryptInputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class FileUtils {
	public static void deleteDirectory(String sPath) {
		  try{
		   // The contents go first because File.delete removes only empty directories. For a plain
		   // file path, clearDirectory returns at once and delete removes the file.
		   clearDirectory(sPath);
		   StringBuilder path = new StringBuilder(sPath);
			File file = new File(path.toString());
			file.delete();
		  }catch(Exception e){
		    e.printStackTrace(); 
		  }
		}
	
	
	/**
	 * Writes every entry under filePath, making the folders of nested entries; mkdir creates only
	 * the last level of filePath itself.
	 * The first entry that resolves outside the directory stops the whole extraction, and entries
	 * already written stay on disk.
	 */
	public static void unzip(String filePath,File ZipFile){
	    try {  
		    ZipInputStream Zin=new ZipInputStream(new FileInputStream(ZipFile));
		    java.io.FileOutputStream Bout = null;  
		    
		    ZipEntry entry;  
		    entry = Zin.getNextEntry();  	    
		    File file = new File(filePath);
		    if (!file.exists()) {
		        file.mkdir();
		    }
		    // The trailing separator makes the prefix test reject sibling folders that share a
		    // name prefix. With target "out", an entry that resolves to "out2/x" fails the test.
		    String basePath = file.getCanonicalPath() + File.separator;
		    while((entry!=null)){  
		        byte[] buffer = new byte[10240];  
		        int readLength = 0;  
		        String szName = entry.getName();     		            
		        File fileName = new File(file, szName);
		        // Canonical paths resolve "..". An entry "../a" under target /t becomes /a, which
		        // does not start with "/t/".
		        if (!fileName.getCanonicalPath().startsWith(basePath)) {
		            throw new IOException("Entry is outside the target directory: " + szName);
		        }
		        if (entry.isDirectory()) {
		            fileName.mkdirs();
		            entry = Zin.getNextEntry();
		            continue;
		        }
		        // Archives may list a file before its folder, or leave the folder entries out, so
		        // parent folders are made here for each file.
		        fileName.getParentFile().mkdirs();
		        Bout = new java.io.FileOutputStream(fileName);
		        // read returns -1 at the end of the current entry only. getNextEntry then moves
		        // the stream to the next entry.
		        while((readLength = Zin.read(buffer)) > 0){  
		                          
		        Bout.write(buffer,0,readLength);  
		        }  
		        Bout.flush();  
		        Bout.close(); 
		        entry = Zin.getNextEntry();
		    }  
		    Zin.close(); 		          	    
	    } catch (IOException e) {  
	            e.printStackTrace();  
	    }    
	}
	/**
	 * copy file
	 * @param sourcePath file path is copied
	 * @param targetPath target file path 
	 * @param fileName file name copied
	 */
    public static void copyFile(String sourcePath,String targetPath,String fileName)
	  {

	       File pictureFile = new File(sourcePath);

	       try
	       {
	            FileInputStream fileInput = new FileInputStream(pictureFile);

	            // The target is targetPath and fileName joined by "//". sourcePath must name a
	            // file. The copy runs in 5 KB chunks.
	            FileOutputStream fileOutput = new FileOutputStream(targetPath+"//"+fileName);


	            byte[] b = new byte[5*1024];       
	            int len = 0; 

	            while ((len = fileInput.read(b)) != -1)
	            {
	                 fileOutput.write(b, 0, len);
	            }
	            fileOutput.flush(); 
	            fileOutput.close();
	            fileInput.close();

	       }
	       catch (FileNotFoundException e)
	       {
	           e.printStackTrace();
	       } 
	       catch (IOException e)
	       {
	           e.printStackTrace();
	       }
	  }  
    
    /**
     * Decrypts the whole file into memory. The key is aesKey's bytes in the platform default
     * charset. Returns null if opening, decrypting or reading fails.
     */
    public static byte[] readEncryptedFile(String sDatFile,String aesKey){       
        int nCount = 1024;  
        byte[] buffer = new byte[nCount];  
        InputStream fis = null;
        InputStream cis = null;
        ByteArrayOutputStream baos = null; 
        byte[] byteCode = null;
        try {  
        	fis = new FileInputStream(sDatFile);  
        	cis = new DecryptInputStream(fis,aesKey.getBytes());
        	baos= new ByteArrayOutputStream();          
            	while(true){  
	                int n = cis.read(buffer);  
	                if(n == -1)  
	                    break;  
             
	                baos.write(buffer, 0, n);  
            	}  
            	byteCode = baos.toByteArray();
        }catch(Exception e) {     
        	e.printStackTrace();
        } finally {
        	try {
        		// Each stream is closed in its own try, so a failed close does not skip the ones
        		// after it.
        		if (fis!= null) fis.close();
			} catch (IOException e) { e.printStackTrace(); }
        	try {
        		if (cis!= null) cis.close();
			} catch (IOException e) { e.printStackTrace(); }
        	try {
        		if (baos!= null) baos.close();
			} catch (IOException e) { e.printStackTrace(); }
        }                  
        
        return byteCode;         
	}
    
    /**
     * Reads the whole file into memory in 40 KB chunks. Open and read errors reach the caller,
     * while close errors are ignored.
     */
    public static byte[] readFileBytes(String sFile) throws IOException {
    	InputStream fis = null;
    	File file = new File(sFile);
    	ByteArrayOutputStream baos = null;
		try {
			fis = new FileInputStream(file);					
			baos = new ByteArrayOutputStream();
	        
            int nCount = 40 * 1024;  
            byte[] buffer = new byte[nCount];  
    			while (true) {  
    				int n = fis.read(buffer);  
    				// With a non-empty buffer, FileInputStream.read returns -1 only at end of
    				// file, so the test for 0 or less ends the loop there.
    				if (n <= 0){break;}
    				baos.write(buffer, 0, n);  
    			}
    		return baos.toByteArray();
		} catch (IOException e) {
			throw e;
		} finally {
    		try {
				if (fis != null) fis.close();
			} catch (IOException e) { }
    		try {
				if (baos != null) baos.close();
			} catch (IOException e) { }
		}
    }
	
	/**
	 * Deletes the files and subdirectories inside a directory.
	 * @param sPath String path of the directory
	 * @return boolean true if any subdirectory was removed
	 */
	private static boolean clearDirectory(String sPath) {
		  boolean flag = false;
		  File dirFile = new File(sPath);
		  if (!dirFile.exists() || !dirFile.isDirectory()) {
		   return flag;
		  }
		  // list() gives bare names in no set order. Each name is joined to sPath below, with a
		  // separator added only if sPath lacks one.
		  String[] tempList = dirFile.list();
		  File temp = null;
		  for (int i = 0; i < tempList.length; i++) {
		   if (sPath.endsWith(File.separator)) {
		    temp = new File(sPath + tempList[i]);
		   } else {
		    temp = new File(sPath + File.separator + tempList[i]);
		   }
		   if (temp.isFile()) {
		    temp.delete();
		   }
		   if (temp.isDirectory()) {
		    // The subdirectory is emptied recursively and then removed. deleteDirectory calls
		    // clearDirectory on it again before its own delete.
		    clearDirectory(sPath + "/" + tempList[i]);
		    deleteDirectory(sPath + "/" + tempList[i]);
		    // The flag records only removed subdirectories. A directory holding only files still
		    // returns false.
		    flag = true;
		   }
		  }
		  return flag;
		 }
}
