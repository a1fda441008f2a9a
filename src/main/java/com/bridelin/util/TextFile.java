package com.bridelin.util;

import com.bridelin.common.api.ClassVersionCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class TextFile extends File {

   private String m_perm = null;

   public TextFile(String p_filename){
      super(p_filename);
   }

   public TextFile(String p_parent, String p_filename){
      super(p_parent,p_filename);
   }

   public TextFile(File p_parent, String p_filename){
      super(p_parent,p_filename);
   }

   public TextFile(File p_parent, String p_filename,String p_perm){
      super(p_parent,p_filename);
      m_perm = p_perm;
   }

   public TextFile(String p_parent, String p_filename,String p_perm){
      super(p_parent,p_filename);
      m_perm = p_perm;
   }

   /**
    * Returns false without reading unless this is an existing, readable, writable file. Returns
    * true only when at least one token was replaced and the file was rewritten.
    */
   public boolean replaceTokens(Properties p_props)  throws IOException {

      if(!canRead() ||
         !canWrite()||
         !isFile()  ||
         !exists()){
         return false;
      }

      BufferedReader l_in = new BufferedReader(new FileReader(this));
      Vector l_lines = new Vector(100);
      // batch files always get DOS line endings
      String l_lf = getName().toLowerCase().endsWith(".bat") ? "\r\n" : System.getProperty("line.separator");
      boolean l_changed = false;

      String l_line;
      try{
      while((l_line = l_in.readLine()) != null){
          
         // Lines starting with "#", "rem " or ":" are copied unchanged.
         if(!l_line.startsWith("#")    // ignore comments
            && !l_line.startsWith("rem ")
            && !l_line.startsWith(":")){

            // With X=1, "a @X@ b" becomes "a 1 b". An unknown key leaves l_matchEnd on its closing
            // '@', which then opens the next search. So in "@a@b@" the keys tried are "a", then
            // "b".
            int l_matchEnd = 0;
            int l_matchBegin;
            // got a line now replace tokens
            while(
                  // current line at current offset match "@"
                  (l_matchBegin = l_line.indexOf("@",l_matchEnd)) > -1
                  // there are enough characters on the line
                  && l_line.length() > l_matchBegin + 1
                  // there is a closing "@" after the opening one
                  && (l_matchEnd = l_line.indexOf("@",l_matchBegin + 1)) != -1
               ){

               // get the key from the current line
               String l_key = l_line.substring(l_matchBegin + 1,l_matchEnd);

               // find the corresponding value
               String l_value = p_props.getProperty(l_key);
               if(l_value == null) {
		  System.out.println("WARNING: no value found for property: "+l_key);
               } else {

                  // found corresponding values, replace @key@ with it
                  l_line = l_line.substring(0,l_matchBegin)
                     + l_value + l_line.substring(l_matchEnd+1);


                  // The search resumes just after the inserted value.
                  l_matchEnd = l_matchBegin + l_value.length();

                  // remember this info so I can save the file out
                  l_changed = true;
               }
            }// END While Regex matches.
         }// end if is not a comment line


         l_lines.addElement(l_line+l_lf);

         if(l_line == null){
            break;
         }

      }// END readline()
      }finally{
         l_in.close();
      }

      // The whole file is held in memory and written back only when something changed.
      if(l_changed){
         BufferedWriter l_out = new BufferedWriter(new FileWriter(this));
         try{
         for(int i=0; i<l_lines.size(); i++){
            l_out.write((String)l_lines.elementAt(i));
         }
         }finally{
            l_out.close();
         }
      }// END dump back to file since we have changed it

      return l_changed;
   }// END METHOD


   /**
    * Copies from yourself to specified file.
    */
   public void copyTo(File p_target) throws IOException {
      // The target is overwritten. Permissions are applied only if the copy finished without an
      // exception.
      BufferedOutputStream l_out = null;
      BufferedInputStream  l_in = null;
      int read;
      // copy from yourself to p_target
      try{
         l_in = new BufferedInputStream (new FileInputStream(this));
         l_out = new BufferedOutputStream(new FileOutputStream(p_target));
         while((read = l_in.read()) != -1){
            l_out.write(read);
         }
      }finally{
         if(l_out != null){
            l_out.close();
         }

         if(l_in != null){
            l_in.close();
         }
      }
      if(m_perm != null){
         TextFile.chmod(p_target.getAbsolutePath(),m_perm);
      }
   }


   /**
    * chmod
    */
   public void chmod(String p_mode){
      chmod(getAbsolutePath(),p_mode);
   }

   /**
    * Returns 0 on Windows without running anything. Otherwise it returns chmod's exit value, or -1
    * if the process could not be started.
    */
   private static int chmod(String p_path, String p_mode){

      if(System.getProperty("os.name").toLowerCase().indexOf("windows") != -1){
         return 0;
      }

      String[] p_cmd = {"chmod",p_mode,p_path};

      Process p = null;

      int val = -1;

      try {
         p = Runtime.getRuntime().exec(p_cmd);
         val = p.waitFor();
      }catch(InterruptedException l_ie){
         Thread.currentThread().interrupt();
      }catch (IOException l_ioe) {

      } finally{
         if(p != null){
            p.destroy();
         }
      }
      return val;
   }
   private final static String RCSVersion = ClassVersionCache.addClass("$Header: /usr/cvs/wfs42/com/bridelin/util/TextFile.java,v 42.4 2004/08/27 00:50:41 devuser3 Exp $");
}
