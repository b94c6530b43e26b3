package com.almevex.plugin.apps.BloccoGourmet.util;

import android.app.Activity;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MasterDataStorage {
	public static final String AREA_FILE = "areas.xml";
	public static final String BUDGET_FILE = "budgets.xml";
	public static final String GENRE_FILE = "genres.xml";
	
	private Activity mActivity;
	
	public MasterDataStorage(Activity activity){
		super();
		mActivity = activity;
	}
	
	public void save(String file, InputStream is)throws IOException{
		// Private mode replaces any existing file.
		OutputStream out = mActivity.openFileOutput(file, Context.MODE_PRIVATE);
		try {
			int read = 0;
			while((read = is.read())!=-1){
				out.write(read);
			}
			out.flush();
		} finally {
			out.close();
			// The caller's input stream is closed here as well, also after a failed copy.
			is.close();
		}
	}
	
	public InputStream load(String file)throws FileNotFoundException{
		return mActivity.openFileInput(file);
	}
	
	/**
	 * Checks by trying to open the file. A missing file gives false.
	 */
	public boolean exists(String file){
		boolean result = true;
		try{
			InputStream is = load(file);
			if(is==null){
				result = false;
			} else {
				is.close();
			}
		}
		catch(FileNotFoundException e){
			result = false;
		}
		catch(IOException e){
			// The file is there; only closing it failed.
		}
		return result;
	}
}
