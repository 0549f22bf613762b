/*
 * Binds a file-list cursor to rows that each carry a checkbox, and keeps each row's checked state
 * in an array indexed by position so it survives view recycling. In plain mode the parent adapter
 * builds the row. In thumbnail mode rows are inflated with a holder, and file rows show a cached
 * bitmap and text, or else a placeholder plus a background DownloadTask given that row's
 * MediaStore image ID. The constructor finds those IDs by matching the folder's images to cursor
 * names, so the cursor must already list FileList.currPath. Checkbox changes go to
 * FileList.onItemChosen, which can refuse them.
 */
package jp.mellevio.stereoroid;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

public class CheckboxCursorAdapter extends SimpleCursorAdapter 
						implements CompoundButton.OnCheckedChangeListener {
	private LayoutInflater mInflater;
	private boolean bthumbnailmode = false;
	private FileList fileList;
	/**
	 * MediaStore image ID per cursor row, left at -1 when no image in the folder matched the row's
	 * name.
	 */
	private int[] imageIds;
	private ContentResolver cont_reslv;
	private boolean bthumbfilemode = false;
	private boolean bcachefolder = false;
	/**
	 * Checked state per cursor row; its length is fixed from the constructor's cursor, so
	 * positions must stay below that count.
	 */
	private Boolean[] bCheck;
	/**
	 * Per-row flag read from and written back to the imglist.txt list by Checkfilelist.
	 */
	private Boolean[] bImgExist;
	/**
	 * Static, so it is shared by every adapter; each constructor sets it back to true.
	 */
	public static boolean bShowImage;
    //行内のビューを保持するクラス
    class ViewHolder {
        public ImageView imageViewIcon;
        public CheckBox  chBox;
        public TextView  textViewName;
        public TextView  textViewParm;
    }	
	
	public CheckboxCursorAdapter(FileList fileList, int layout, Cursor c, String[] from, int[] to) {
		super(fileList, layout, c, from, to);
		mInflater = (LayoutInflater)fileList.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.fileList = fileList;
		cont_reslv = fileList.getContentResolver();
		
		// All three arrays get one slot per cursor row and start as unchecked, absent and -1.
		bCheck = new Boolean[c.getCount()];
		bImgExist = new Boolean[c.getCount()];
		imageIds = new int[c.getCount()];
		
		for(int iLp=0;iLp<c.getCount();iLp++)
		{
			bCheck[iLp] = false;
			bImgExist[iLp] = false;
			imageIds[iLp] = -1;
		}
		
		bShowImage = true;
		// Thumbnail mode is copied from the activity only here, so a later change there needs a
		// new adapter to take effect.
		bthumbnailmode = fileList.bthumbnailmode;
		bthumbfilemode = false;
		if (bthumbnailmode)
		{
			checkIDinfolder(c, cont_reslv);			
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		// Plain mode: the parent binds the from/to columns, and only the checkbox state is
		// restored here.
		if(!bthumbnailmode)
		{
		view = super.getView(position, convertView, parent);
		CheckBox chBox = (CheckBox)view.findViewById(R.id.selected_chbox_id);
		chBox.setTag(position);
		// The listener is detached while the stored state is restored, so a recycled row whose box
		// was in the other state is not reported to onItemChosen again.
		chBox.setOnCheckedChangeListener(null);
		chBox.setChecked(bCheck[position]);
		chBox.setOnCheckedChangeListener(this);
		}
		else
		{
	    ViewHolder holder;
	    // convertView がnullのときだけinflaterする
	    if (convertView == null) {
		  view = mInflater.inflate(R.layout.fileelement, parent, false);
		  // holder を生成する  
		  holder = new ViewHolder();
		  holder.imageViewIcon = (ImageView)view.findViewById(R.id.file_icon_id);
     	  // The icon is made a square of StereoRoid.nIconSize only when a row is inflated;
     	  // recycled rows keep the size they already have.
     	  final int sizeinc=StereoRoid.nIconSize;
          ViewGroup.LayoutParams params =holder.imageViewIcon.getLayoutParams();
          params.height = sizeinc;
          params.width  = sizeinc;
          holder.imageViewIcon.setLayoutParams(params);
          
		  holder.chBox = (CheckBox)view.findViewById(R.id.selected_chbox_id);
		  holder.textViewName = (TextView)view.findViewById(R.id.file_name_id);
		  holder.textViewParm = (TextView)view.findViewById(R.id.file_attr_id);
		  // converView に holder をセットしておく
		  view.setTag(holder);
	    } else {
	      view = convertView;
	      // convertView の holder を使う
	      holder = (ViewHolder) view.getTag();
	    }
	      // Cursor columns used: 1 holds the icon resource that tells a file row from a folder
	      // row, 2 the file name, 3 the attribute text.
	      Cursor cur=(Cursor)getItem(position);
	      String name = cur.getString(2);
	      
	      holder.textViewName.setText(name);
	      holder.textViewParm.setText(cur.getString(3));
	      
	      if(R.drawable.file == cur.getInt(1))
	      {
	    	  File ff=new File( FileList.currPath, name );
	    	  Bitmap bm=ImageCache.getImage( ff.getPath() );
	    	  final String szText = TextCache.getText( ff.getPath() );
	    	  holder.imageViewIcon.setTag(ff.getPath());
	    	  holder.textViewParm.setTag(cur.getString(3));
	    	  // On a cache miss a placeholder icon is shown and a DownloadTask is started with
	    	  // this row's image ID, which may be -1; if the executor refuses the task, the
	    	  // placeholder simply stays.
	    	  if (bm==null)
	    	  {
	    		  holder.imageViewIcon.setImageDrawable(fileList.getResources().getDrawable(R.drawable.file));
	    		  holder.imageViewIcon.setTag(ff.getPath());
	    		  DownloadTask task=new DownloadTask( holder.imageViewIcon , holder.textViewParm , imageIds[position] , cont_reslv , fileList);
	    		  try {
	            	  task.execute( holder.imageViewIcon );
	    		  } catch(RejectedExecutionException e) { /* ignore */ }  
	    	  } 
	    	  else 
	    	  {
	    		  holder.imageViewIcon.setImageBitmap(bm);	
	    	  }
	    	  // Cached text, when there is any, replaces the attribute text set above.
	    	  if ( szText != null ){
	      		holder.textViewParm.setText(szText);
	          }
	      }
	      else {
	      holder.imageViewIcon.setImageResource(R.drawable.folder);
	      }		
	      // The same detach, restore and reattach order as in plain mode.
	      holder.chBox.setTag(position);
	      holder.chBox.setOnCheckedChangeListener(null);
	      holder.chBox.setChecked(bCheck[position]);  
	      holder.chBox.setOnCheckedChangeListener(this);
		}
		return view;
	}

	//--------------------------------------------------------
	// OnCheckedChangeListener
	//--------------------------------------------------------
	@Override
	public void onCheckedChanged(CompoundButton view, boolean ischecked) {
		// tagとして、item位置が保存されている。
		int position=(Integer)view.getTag();
		// The state is stored before FileList is asked, so the array matches the box even when the
		// change is refused below.
		bCheck[position]=ischecked;
		Cursor item = (Cursor)getItem(position);
		String name=item.getString(2);
		boolean bsts=fileList.onItemChosen(name,position,ischecked);
		// Unchecking a refused box fires this listener again with false, which clears bCheck and
		// reports the unchoice to onItemChosen.
		if(!bsts) 
			{
			      view.setChecked(false);
			}
	}

	// 表示中フォルダの画像についてMediaStoreのIDを調べる
	private  void checkIDinfolder(Cursor cur,ContentResolver c)
	{int i=0;String mainstring;
		int num=cur.getCount();
	    if (num!=0) {
	    	Cursor cursor;
	     // Paths without "sdcard" are looked up in internal media, others in external media. The
	     // second pattern drops images two or more levels down: with currPath /sdcard/DCIM,
	     // /sdcard/DCIM/a.jpg is kept and /sdcard/DCIM/sub/b.jpg is dropped.
	     if (FileList.currPath.indexOf("sdcard")==-1){
	    	 cursor=c.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, "_data like ? AND _data not like ?", new String[] { "%"+FileList.currPath+"%","%"+FileList.currPath+"/%/%" }, null);
	     }
	     else{
	    	 cursor=c.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data like ? AND _data not like ?", new String[] { "%"+FileList.currPath+"%","%"+FileList.currPath+"/%/%"}, null);
	     }
	     cursor.moveToFirst();
	     String[] mainstringarray=new String[cursor.getCount()];
	     int[] imageIDarray=new int[cursor.getCount()];
	     while (!cursor.isAfterLast())
	     {
	    	//orgapath in folder is decided.
	    	mainstring=makefoldrname(cursor.getString(1));
	    	if(FileList.currPath.indexOf(mainstring)!= -1)  
				{
	 			mainstringarray[i]=cursor.getString(3);//imgfilename
	 			imageIDarray[i]=Integer.parseInt(cursor.getString(0));
	 			i++;
				}
	    	cursor.moveToNext();
	     }
	     cursor.close();
	     cur.moveToFirst();
		// Second pass: each file row takes the ID of the first stored name equal to its own,
		// ignoring case; setting k to i ends that search.
		for (int j=0; j<num; j++) 
		 {
		    if(R.drawable.file == cur.getInt(1))  
				{
					 for  (int k=0;k<i;k++)
					{//comparisons with imgfilename
						if (mainstringarray[k].equalsIgnoreCase(cur.getString(2)))
						{
							imageIds[j]=imageIDarray[k];
							k=i;
						}
					}
				}
		    cur.moveToNext();
		  }
	}
	}
	
 /**
  * Splits on "/" and drops the leading empty part, the next part when it contains "mnt", and the
  * last part. Example: /mnt/sdcard/DCIM/a.jpg gives ["", "mnt", "sdcard", "DCIM", "a.jpg"] and
  * yields "sdcard/DCIM", as /sdcard/DCIM/a.jpg does.
  */
 private String makefoldrname(String gettingfilepath)
 {
	int j=0;String mainstring2;
	String delims = "/";
	String[] getfoldername = gettingfilepath.split(delims);
	if (getfoldername[1].indexOf("mnt") != -1)
	{
		j=2;
		mainstring2=getfoldername[j];
	j++;	
	}
	else{ j=1;
		mainstring2=getfoldername[j];
		j++;
	}
	 for(int l=j; l<getfoldername.length-1; l++)
		{
				mainstring2=mainstring2+"/"+getfoldername[l];
		}
	 return mainstring2;
 }

 /**
  * Keeps imglist.txt under <storage>/.spm_cache/<currPath> as one "flag,name,attr" line per file
  * row. Each current row takes the flag of the stored line with the same name and attr, and that
  * entry is cleared. The list is then rewritten for the current rows, and each entry still flagged
  * has its cached file deleted.
  */
 private void Checkfilelist(Cursor cur) throws IOException	{
		int i=0;
		String   sdcardfilepath=fileList.getstoragepath()+ "/.spm_cache/"+FileList.currPath;
		int lpcnt=0;
		File listFile=new File(sdcardfilepath,"imglist.txt");
		boolean[] Backbuff = new boolean[1];
		String[] Backstrone = new String[1];
		String[] Backstrtwo = new String[1];
		if (listFile.exists()){
			 BufferedReader obuf = new BufferedReader(new FileReader(listFile));
			String sLine = obuf.readLine();
			while (sLine != null)
			{	
			// This first pass only counts lines, to size the three arrays.
			lpcnt++;	
			sLine = obuf.readLine(); 
			}
			obuf.close();
		if(lpcnt>0)
			{
			Backbuff = new boolean[lpcnt];
			Backstrone = new String[lpcnt];
			Backstrtwo = new String[lpcnt];
			    obuf = new BufferedReader(new FileReader(listFile)); 
		    	int lpcnt2=0;
				sLine = obuf.readLine();
		    	while (sLine != null)
		    	{   
		    		String[] sline = sLine.split(",");
		    		// Lines without exactly three comma-separated fields are skipped.
		    		if(sline.length==3){
		    		if("0".equalsIgnoreCase(sline[0])){
		    			Backbuff[lpcnt2]=false;
		    		}
		    		else{
		    			Backbuff[lpcnt2]=true;
		    		}
		    		Backstrone[lpcnt2]=sline[1];
		    		Backstrtwo[lpcnt2]=sline[2];
		    		lpcnt2++;	
		    			}
		    	sLine = obuf.readLine();
		    	} 
		    	obuf.close();
		    	// 有効な行の数だけを使う
		    	lpcnt=lpcnt2;
			}
		}
	    	else
				{
				//create new folder
					String filepath=fileList.getstoragepath()+ "/.spm_cache/"+FileList.currPath;
					  File ff =new File(filepath);
					  ff.mkdirs();
					  //create a new file
					  listFile=new File(filepath,"imglist.txt");
				  try{
				  	   listFile.createNewFile();
					} catch(IOException e){
					}  
				}
// The list is rewritten from scratch, holding only the current file rows.
BufferedWriter  pw = new BufferedWriter(new FileWriter(listFile));
cur.moveToFirst();
for (int j=0; j<cur.getCount(); j++) 
 {
	if(R.drawable.file == cur.getInt(1))  
	{	for (i=0;i<lpcnt;i++){
			if (Backstrone[i].equalsIgnoreCase(cur.getString(2)) && Backstrtwo[i].equalsIgnoreCase(cur.getString(3)))
			{
			  bImgExist[j]=Backbuff[i];
			  Backbuff[i]=false;// not to delete or not to create the cache file
			  i=lpcnt;
			}
		}
		if (bImgExist[j]){ pw.write("1,"+cur.getString(2)+","+cur.getString(3)+"\n");}
		else { pw.write("0,"+cur.getString(2)+","+cur.getString(3)+"\n");}}
	 cur.moveToNext();
	 }
pw.flush();
pw.close();

     // Entries still true were flagged but matched no current row, so their cached file is
     // removed.
     for (int k=0; k<lpcnt; k++)
       {
    	 if (Backbuff[k]){
    	final String filepath=fileList.getstoragepath()+ "/.spm_cache/"+FileList.currPath;
    	final File ff3=new File(filepath,Backstrone[k]);
	   	if(ff3.exists())
	   	{
	   		ff3.delete();
		   	}
    	 }
      }
	}
    
}
