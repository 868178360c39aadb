/*
 * Static helpers for the client's files: reading and writing text line by line, plain or
 * encrypted, plus copying, deleting and resolving a transaction's source lookup file. write_file
 * and read_file form a pair: each line is written followed by CRLF and read back as the same
 * lines. A ".enc" file holds a 16-byte IV followed by AES/CBC ciphertext, under a key taken from
 * the first 16 bytes of the SHA-256 of pass. Most methods report failure by returning text that
 * starts with "!" instead of throwing, and read_file returns such text as its only element. The
 * static cipher and key fields are replaced by each encrypted read or write, so calls running at
 * the same time share them.
 */
package com.lanlavo.std_client;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Filefuncs {
	
	/**
	 * Both write_file and read_file derive the AES key for ".enc" files from this value, so
	 * changing it makes files written earlier unreadable.
	 */
	public static String pass="CHANGE_ME"; //Encryption Value for DCC Server <-> Android
	public static Cipher cipher;
	public static SecretKeySpec key;


	/**
	 * The count in the result is loop iterations, not deletions, because File.delete's false
	 * return is ignored; when an exception is thrown, g still indexes the file that failed.
	 */
	public static String delete_files(String[] files) {
		int g=0;
		try {
			for (g=0;g<files.length;g++) {
				new File(files[g]).delete();
			}
			return g+" Files Deleted!";
		} catch (Exception ex) {
			return "!"+ex.getMessage()+"\nFile[c]:"+files[g];
		}
	}
	
	public static String get_company_and_product_from_company_file() {
		String filename=DCCClientActivity.system_storage+"company.txt";
		String company="";
		String product="";
		String[] lines=null;
		try {
			lines=read_file(filename);
			if (lines==null || lines.length==0) {
				return "!Company file was empty!";
			}
			if (lines[0].startsWith("!")) {
				return lines[0];
			}
			// Lines starting "Company = " or "Product = " keep the trimmed text after the first
			// "=", so "Company = A b" gives "A b" and anything after a second "=" is dropped; once
			// both are set, the next line that matches neither ends the scan early.
			for (int g=0;g<lines.length;g++) {
				if (lines[g].startsWith("Company = ")) {
					company=lines[g].split("=")[1].trim();
				}
				else if (lines[g].startsWith("Product = ")) {
					product=lines[g].split("=")[1].trim();
				}
				else if (company.length()>0 && product.length()>0) {
					return company+","+product;
				}
			}
			if (company.length()>0 && product.length()>0) {
				return company+","+product;
			}
		} catch (Exception ex) {
			return "!"+ex.getMessage();
		}
		return "!Could not find company or product!?";
	}
	
	public static String copy_drawable_to_file(int resourcefile, File newfilename, boolean overwrite) {
		FileOutputStream outFile=null;
		try {
			// The check happens before the stream is opened, so an existing file is left untouched
			// when overwriting is not allowed.
			if (!overwrite && newfilename.exists()) {
				return "!Destination already exist!"; //do not create or overwrite if not allowed
			}
			//Otherwise it will create
			outFile=new FileOutputStream(newfilename);
			Bitmap bitmap = BitmapFactory.decodeResource(DCCClientActivity.activity.getResources(),resourcefile);
			// Every resource is re-encoded as a JPEG at quality 100, whatever its original format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outFile);
			outFile.close();
			return "OK";
		} catch (Exception ex) {
			return "!"+ex.getMessage();
		}
	}
	
	public static String copy_file(String from,String to,boolean overwrite) {
		//read
		try {
			File from_file=new File(from);
			File to_file=new File(to);
			byte[] MyData=new byte[1024];
			//write
			int BytesRead=0;
			if (to_file.exists() && !overwrite) {
				return "!Destination Already Exist!";
			}
			else if (to_file.exists() && overwrite) {
				to_file.delete();
			}
			InputStream myInput = new FileInputStream(from_file);
			OutputStream myOutput = new FileOutputStream(to_file);
			// Copies in 1024-byte chunks; read returns -1 at end of file, which ends the loop.
			while((BytesRead = myInput.read(MyData))>0) {
				myOutput.write(MyData,0,BytesRead);
			}
			
			myOutput.close();
			myInput.close();
			return "Copied " + from + " to "+ to;
		}
		catch (Exception ex) {
			return "!"+ex.getMessage();
		}
	}
	
	
	public static String delete_file(String filename) {
		try {
			new File(filename).delete();
			return "Deleted OK";
		}
		catch (Exception ex) {
			return "!"+ex.getMessage();
		}
	}
	
	public static String check_source_file(boolean iscurrent) {
		int idx=-1;
		if (DCCClientActivity.current_transaction_index==-1) {
			//error, fatal, do not continue
			return "!ERROR: Cannot Load Source Lookup File";
		}
		else {
			idx=DCCClientActivity.current_transaction_index;
		}
		
		String sourcefile=DCCClientActivity.transaction[idx].source_file;
		
		if (sourcefile.length()==0) {
			return "No Source File";
		}
		// "Already Loaded" needs iscurrent and a case-insensitive match with the name memdb was
		// loaded from; in every other case the file is loaded again.
		if (DCCClientActivity.memdb!=null && DCCClientActivity.memdb.filename.equalsIgnoreCase(sourcefile) && iscurrent) {
			//is current, do not update
			return "Already Loaded";
		}
		if (sourcefile.startsWith("dccweb")) {
			DCCClientActivity.memdb=null; //another transaction's source table is no lookup here
			return "Sourcefile is Web-Based";
		}
		//Otherwise load it
		//Process
		DCCClientActivity.transaction_data[idx].source_file=sourcefile;
		
		// A name with "[" placeholders is filled in by Clientfuncs.insert_values; a "[" still
		// present afterwards counts as unresolved, so the stored source name is cleared again.
		if (sourcefile.indexOf("[")>-1) { //file name contains field placeholders
			sourcefile=Clientfuncs.insert_values(sourcefile,"");
			if (sourcefile.indexOf("[")>-1) {
				DCCClientActivity.transaction_data[idx].source_file="";
				return "!ERROR: Cannot Resolve Source File Name";
			}
		}

		// The download runs as a background task, so "OK" only means the task was started, not
		// that the file arrived.
		new Commfuncs.download_all_files_task().execute("Sourcefile",sourcefile);
		return "OK";

	}
	
	public static String write_file(String full_filepath, Object data, boolean encrypted) {
		try {
			File f = null;
			String[] lines;
			String datatype;
			if(data instanceof String[]) {
				lines=(String[])data;
				datatype="TEXT";
			}
			else {
				lines=null;
				datatype="";
			}
			// An ArrayList is copied into a String[]; any other type leaves lines null and
			// datatype empty, so the plain branch writes an empty file.
			if (data instanceof ArrayList) {
				//turn it into a String[]
				String[] temp=new String[((ArrayList)data).size()];
				lines=(String[])((ArrayList)data).toArray(temp);
				datatype="TEXT";
			}
			if (encrypted) {
				//Enc Write
				String datastring=DCCClientActivity.dcc.str.join(lines, "\r\n");

				// The encrypted output goes to full_filepath plus ".enc", so callers must pass
				// that suffixed name to read_file to take the decrypting branch.
				final File enc_file = new File(full_filepath + ".enc");
				final FileOutputStream output = new FileOutputStream(enc_file);

				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(pass.getBytes("UTF-8"));

				byte[] key_16 = new byte[16];
				// Only the first 16 of the 32 digest bytes are kept, which gives a 128-bit AES
				// key.
				System.arraycopy(digest.digest(), 0, key_16, 0, 16);
				cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
				//AES is the algorithm, CBC is the mode, PKCS5Padding=padding scheme
				key = new SecretKeySpec(key_16, "AES");		
				
				//Generation of random Initialization Vector
				byte[] initVector = new byte[cipher.getBlockSize()];
				// Each write uses a new random IV, stored unencrypted ahead of the ciphertext.
				new SecureRandom().nextBytes(initVector);
				IvParameterSpec ivspec = new IvParameterSpec(initVector);
				//Output the IV (to be used by Decryptor)
				output.write(initVector);
				
				
				cipher.init(Cipher.ENCRYPT_MODE, key,ivspec);
				final CipherOutputStream outputStream = new CipherOutputStream(output, cipher);
				// getBytes uses the platform default charset, as does new String in read_file, so
				// both ends must share it.
				outputStream.write(datastring.getBytes());
				outputStream.close();
				output.close();
			}
			else {
				//File Write
				f = new File(full_filepath);
				FileOutputStream filOut = new FileOutputStream(f);
				if (datatype.equalsIgnoreCase("TEXT")) {
					int g=0;
					// The last line also gets a CRLF; readLine in read_file yields no extra empty
					// line for it.
					for (g=0;g<lines.length;g++) {
						filOut.write(lines[g].getBytes());
						filOut.write("\r\n".getBytes());
					}
				}
				filOut.close();
			}
			return "OK";
		}
		catch (Exception ex) {
			return "!ERROR:"+ex.getMessage();
		}
	}

	
	public static String[] read_file(String filename) {
		//returns a string array which are strings of the file
		//IV and KEY
		byte[] initkey={0, 0, 0, 0, 0, 0, 0, 0};
		byte[] keybytes=new byte[16];
		BufferedReader mylinereader=null;
		
		try {
			String LINE="";
			ArrayList<String> rows=new ArrayList<String>();
			File current = new File(filename);
			// ".AENC" must be tested before ".ENC", because every ".AENC" name also ends with
			// ".ENC".
			if (filename.toUpperCase().endsWith(".AENC")) {
				//fixed key, also used as the IV
				cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
				FileInputStream fileinputstream = new FileInputStream(current);
				// The whole file is read in a single read call into an array sized to the file
				// length.
				byte[] input = new byte[(int)current.length()];
				fileinputstream.read(input);
				fileinputstream.close();
				System.arraycopy(initkey, 0, keybytes, 0, 8);
				SecretKeySpec skeySpec = new SecretKeySpec(keybytes, "AES");
				IvParameterSpec initDataspec = new IvParameterSpec(keybytes);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, initDataspec);
				byte[] decrypted=cipher.doFinal(input);
				return (new String(decrypted)).split("\r\n");
			}
			else if (filename.toUpperCase().endsWith(".ENC")) {
				//Enc Read
				FileInputStream inputstream = new FileInputStream(current);
				byte[] encodedData = new byte[(int)current.length()];
				inputstream.read(encodedData);
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				digest.update(pass.getBytes("UTF-8"));
				
				byte[] key_16 = new byte[16];
				System.arraycopy(digest.digest(), 0, key_16, 0, 16);
				cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");
				key = new SecretKeySpec(key_16, "AES");		
				int chunk_size=16;

				//The file starts with the IV, so any IV works here:
				//only the first decrypted block is wrong and it is stripped below
				byte[] initVector = new byte[cipher.getBlockSize()];
				new SecureRandom().nextBytes(initVector);
				IvParameterSpec ivspec = new IvParameterSpec(initVector);
				cipher.init(Cipher.DECRYPT_MODE, key,ivspec);
				byte[] decodedData = cipher.doFinal(encodedData);
				inputstream.close();
				
				//Strip off first 16
				byte[] strippedData=new byte[decodedData.length-chunk_size];
				int count=0;
				// Dropping the first 16 decrypted bytes removes the block that came from the
				// stored IV; for example, a 48-byte file (16-byte IV plus 32 bytes of ciphertext)
				// holding 20 text bytes decrypts to 36 bytes, and 20 remain.
				for (int position=chunk_size;position<decodedData.length;position++) {
					strippedData[count]=decodedData[position];
					count++;
				}
				
				return (new String(strippedData)).split("\r\n");
			}
			else {
				//File Read
				mylinereader = new BufferedReader(new FileReader(current));
				// readLine drops the CR and LF that write_file appends, so lines come back without
				// terminators.
				while ((LINE=mylinereader.readLine())!=null) {
					rows.add(LINE);
				}
				mylinereader.close();
				return rows.toArray(new String[rows.size()]);
			}
			
		} catch (Exception ex) {
			// Any failure becomes a single element starting with "!ERROR:", which callers detect
			// by its leading "!".
			String[] retval=new String[1];
			retval[0]="!ERROR:"+ex.getMessage();
			try {
				if (mylinereader!=null) {
					mylinereader.close();
				}
			} catch (Exception ex2) {
				retval[0]="!ERROR:"+ex2.getMessage();
			}
			return retval;
		}
	}
	
	/**
	 * Unlike the other helpers, failure is reported as null, not as a "!" message.
	 */
	public static byte[] read_file_to_bytes(String filename) {
		try {
			File file = new File(filename);
			RandomAccessFile raf = new RandomAccessFile(file, "r");
			byte[] b = new byte[(int) raf.length()];
		    raf.readFully(b);
		    raf.close();
		    return b;
		} catch (Exception ex) {
			return null;
		}
	}
	
	public static boolean FileExist(String filename) {
		if( new File(filename).exists()) {
			return true;
		}
		else {
			return false;
		}
	}
}
