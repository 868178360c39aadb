/*
 * Groups general helpers into inner objects reached through the math, str, dev and fil fields,
 * each created along with the enclosing instance. The helpers share no state. Many catch their own
 * exceptions and report failure through the return value: false, -1, null, an empty string, or a
 * string made of "!" and the exception message that callers can test for.
 */
package com.lanlavo.std_client;

import android.os.Build;
import android.util.Log;
import android.util.Patterns;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import bsh.Interpreter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class dcc_funcs {
    public Graphical_funcs grph=new Graphical_funcs();
    public Str_funcs str=new Str_funcs();
    public Device_funcs dev=new Device_funcs();
    public File_funcs fil=new File_funcs();
    public Math_funcs math=new Math_funcs();
    public class Math_funcs{
        /**
         * True only when the whole string parses as a decimal int, such as "42" or "-7"; "4.2",
         * "", a value out of int range and null all give false.
         */
        public boolean Int_TryParse(String Str){
         try{
          Integer.parseInt(Str);
         }
        catch(Exception e){
         return false;
        }
         return true;
        }
        /**
         * Evaluates the text as a BeanShell script in a new Interpreter on each call, so no
         * variables carry over between calls; "2+3*4" returns "14", and a script error returns "!"
         * plus its message.
         */
        public String solve(String expression){
           Interpreter i = new Interpreter();
           try {
                return i.eval(expression).toString();
           } catch (Exception e) {
                return "!"+e.getMessage();

           }
        }
    }

    public class Graphical_funcs{



    }
    public class File_funcs{
        /**
         * Returns false without writing when the source is missing, or when the destination exists
         * and override is false; otherwise the destination is truncated and filled in 1024-byte
         * chunks.
         */
        public boolean copy_file(String Src,String Dest,boolean override){
            try{
                File src_file=new File(Src);
                if (src_file.exists()==false){return false;}
                File dest_file=new File(Dest);
                if (dest_file.exists() && override==false){return false;}
                InputStream in = new FileInputStream(src_file);
                OutputStream out = new FileOutputStream(dest_file);

                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                return true;
            }
            catch(Exception e){
                Log.e("DCCERR","copy_file",e);
                return false;
            }

        }
       public String save_to_file(Object text,String full_path,boolean overwrite){
         try{
            File tmp_file=new File(full_path);
            // An existing file is refused only when overwrite is false; otherwise the stream
            // opened with append false replaces its contents.
            if(tmp_file.exists()==true & overwrite==false){
             return "!Destination already present!";
            }
             FileOutputStream os;
                os = new FileOutputStream(tmp_file.getAbsolutePath(), false);
             OutputStreamWriter osw=new OutputStreamWriter(os);
             // A List is written one element per line, each followed by CRLF, so ["a","b"] gives
             // "a\r\nb\r\n"; any other object is written once through toString with no line
             // ending.
             if(text instanceof List)    {
                 for(int i=0;i<((List)text).size();i++) {
                     osw.write(((List) text).get(i) + "\r\n");
                 }
             }
             else osw.write(text.toString());
             os.flush();
             osw.flush();
             osw.close();
             os.close();

             return "Saved to "+full_path;
          }
            catch(Exception e){
                return "!"+e.getMessage();
            }
       }

    }
    public class Device_funcs{

        public boolean is_emulator() {
            // The ".*" on both sides and the optional underscores make this a plain substring test
            // for "sdk", so a product such as "sdk_gphone_x86" matches.
            return Build.PRODUCT.matches(".*_?sdk_?.*");

        }

    }

public class Str_funcs{
        /**
         * Each element is cast to String before joining, so a non-String element throws
         * ClassCastException here, outside the try of the array overload.
         */
        public String join(ArrayList str,String delimiter){
        int sz=str.size();
        String arr[]=new String[sz];
            for (int i=0;i<sz;i++){
                arr[i]=(String)str.get(i);
            }
        return this.join(arr,delimiter);
        }
        /**
         * The delimiter goes only between elements: {"a","b","c"} with "," gives "a,b,c", and an
         * empty array gives "". A null array is caught, logged, and also gives "".
         */
        public String join(String[] str,String delimiter){
            try{
               String x="";
               for(int i=0;i<str.length;i++){
                   x+=str[i];
                   if(i<str.length-1){x+=delimiter;}
               }
               return x;
            }
        catch(Exception e){
            Log.e("DCC_funcs_ERR:","com.datacollectioncenter.dcc_funcs_and.Str_funcs-join:"+e.getMessage());
            return "";
        }
        }
        /**
         * Drops length characters starting at index start. For "abcdef", 2, 2: index 2 turns
         * add_it off, and indices 2 and 3 are skipped while length_counter rises to 2. Index 4
         * finds the counter equal to length, turns add_it back on and is kept, giving "abef". A
         * start past the end, or a length of 0, returns the text unchanged.
         */
        public String remove(String source_str,int start,int length){
       String string_built="";
       boolean add_it=true;
       int length_counter=0;
       for(int i=0;i<source_str.length();i++){
           if(i==start){add_it=false;}
           if(add_it==false && length_counter<length){length_counter++;}
           else {
               if(add_it==false && length_counter==length){
                   add_it=true;
               }

           string_built+=source_str.charAt(i);
           }

       }
        return string_built;
        }
        /**
         * Returns the contents of each top-level bracket pair, keeping nested pairs inside. For
         * "a(b(c)d)e(f)" the depth goes 1, 2, 1, 0; the final ")" is stripped to give "b(c)d", and
         * then "f" follows. An unclosed bracket yields the rest of the string unstripped, and
         * close brackets outside any pair are ignored.
         */
        public String[] get_outside_bracketed_strings(char open_bracket,char close_bracket,String source){
            int nested_count=0;
            ArrayList<String> strings=new ArrayList<String>();
            ArrayList<String> remainder_string=new ArrayList<String>();
            ArrayList<Integer> open_bracket_location=new ArrayList<Integer>();
            String[] result=null;
            try{
              for(int i=0;i<source.length();i++){
                  if(source.charAt(i)==open_bracket){
                      String tmp="";
                      nested_count++;
                      open_bracket_location.add(0,i);
                      // This loop reuses i, so after the break the outer loop continues just past
                      // the matching close bracket.
                      for(i=i+1;i<source.length();i++){
                          tmp+=source.charAt(i);
                          if(source.charAt(i)==open_bracket){
                              nested_count++;
                              open_bracket_location.add(0,i);
                          }
                          else{
                          if(source.charAt(i)==close_bracket){
                              nested_count=nested_count-1;
                              open_bracket_location.remove(0);
                              if(nested_count==0){
                                  tmp=tmp.substring(0,tmp.length()-1);
                                 break;
                              }
                          }
                          }
                      }
                      strings.add(tmp);
                  }
              }
                result=new String[strings.size()];
                strings.toArray(result);
                return result;
            }
            catch (Exception e){
                return new String[]{"!"+e.getMessage()};
            }

        }
        public String[] get_bracketed_strings(String open_bracket,String close_bracket,String source){
            ArrayList<String> strings=new ArrayList<String>();
            // Each bracket is escaped with one backslash, so each should be a single punctuation
            // character. The lazy group stops at the first close bracket: "[a][b]" yields "a" and
            // "b", while "[a[b]]" yields "a[b".
            Pattern pattern = Pattern.compile("\\"+open_bracket+"(.*?)\\"+close_bracket);
            Matcher m = pattern.matcher(source);
            while (m.find()){
                strings.add(m.group(1));
            }
            // No match returns null, not an empty array.
            if (strings.size()==0){return null;}
            String[] result=new String[strings.size()];
            return strings.toArray(result);
        }
        public boolean get_boolean_value(String input){
         // Ignores case: "yes", "Enabled", "1" and "TRUE" give true, any other text gives false,
         // and null throws.
         switch (input.toUpperCase()){
          case "YES":
            {return true;}
          case "ENABLED":
            {return true;}
          case "1":
            {return true;}
          case "TRUE":
            {return true;}
         default:
             {return false;}
         }
        }
        /**
         * Returns the index of the first element whose text contains data, ignoring case; "ab" in
         * ["xyz","CABIN"] gives 1. No match, or an exception such as one from a null element,
         * gives -1.
         */
        public int search_arraylist(String data,ArrayList arr){
       try {
           for (int i = 0; i < arr.size(); i++) {
               if (arr.get(i).toString().toUpperCase().contains(data.toUpperCase())) {
                   return i;
               }
           }
       }
        catch(Exception e){
            return -1;
        }
            return -1;
        }
        public String get_element_in_delimited_string(String source,String delimiter,int elment_index){
            // Text without the delimiter gives "" even for index 0. split drops trailing empty
            // parts, so "a|b|" with "|" and index 2 also gives "".
            if (source.contains(delimiter)==false){return "";}
            String[] s=source.split("\\"+delimiter);
            if(s.length<=elment_index){return "";}
            else {return s[elment_index];}

        }
        /**
         * Six colon-separated parts give "BT". Otherwise the part before the first colon is tested
         * with Patterns.IP_ADDRESS using find, so a dotted IPv4 host, with or without ":port",
         * gives "IP".
         */
        public String get_address_type(String address){
       try{
        String[] st=address.split(":");
        if(st.length==6){
         return "BT";
        }
       else{
           if(Patterns.IP_ADDRESS.matcher(st[0]).find()){
               return "IP";
           }
           return "!Unknown Address Type:"+address;
       }
       }
       catch(Exception e){
        return "!"+e.getMessage();
       }
        }
        public int get_char_count(char char_to_count, String string_to_search){
            int count=0;
        try{
            for(int i=0;i<string_to_search.length();i++){
                if(string_to_search.charAt(i)==char_to_count){count++;}
            }
            return count;
        }
        catch(Exception e){
            Log.e("ERROR:get_char_count",e.getMessage());
            return -1;
        }
        }

        /**
         * search_tags may be a String[] or a List; any other type leaves the tag list empty, so no
         * entry is added. Each row child must be a LinearLayout whose first child carries a tag,
         * or the exception makes the method return null.
         */
        public HashMap<String,String> get_table_row_data(TableRow tableRow,Object search_tags){
            ArrayList<String> _search_tags=new ArrayList<String>();

            HashMap<String, String> tags = new HashMap<String,String>();
            try {
                if (search_tags instanceof String[]) {
                    for (int i = 0; i < ((String[]) search_tags).length; i++) {
                        _search_tags.add(((String[]) search_tags)[i]);}
                }
                if (search_tags instanceof List) {
                    for (int i = 0; i < ((List) search_tags).size(); i++) {
                        _search_tags.add(((List) search_tags).get(i).toString());
                    }
                }

                 for(int j = 0; j < tableRow.getChildCount(); j++) {
                // The tag is read before the instanceof test, so a first child with a null tag
                // throws and the whole result becomes null.
                String View_tag = ((LinearLayout) tableRow.getChildAt(j)).getChildAt(0).getTag().toString();
                          // the first cell found for a tag wins
                          if (((LinearLayout) tableRow.getChildAt(j)).getChildAt(0) instanceof TextView
                                  && _search_tags.contains(View_tag) && !tags.containsKey(View_tag)) {
                     tags.put(View_tag, ((TextView) ((LinearLayout) tableRow.getChildAt(j)).getChildAt(0)).getText().toString());
            }
        }
    }
    catch(Exception e){
        Log.d("get_table_data_row", e.getMessage());
        return null;
    }
    return tags;
}

        }
}
