package com.taltavel.luckbaby.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

//自定义progressDialog,有标题和进度条，可设置标题和进度值
public class MyProgressDialog {
	private Context context;
	private AlertDialog.Builder mBuilder;
	private AlertDialog mDialog;
	private ProgressBar mProgressBar;
	private TextView mTextView;
	private String title;
	//已处理长度占文件总长度的比例
   private int totalLen = 1;
   private int currentLen = 0;
	//进度条的最大值
	private int mMax = 100;

	//进度条当前的计数值
	private int mProgress = 0;

	private int mSecondaryProgress = 0;

	private int mVisibility = View.VISIBLE;

	/**
	 * The constructor shows the dialog itself, so callers get a visible dialog without calling
	 * show() first.
	 */
	@SuppressLint("InflateParams")
	public MyProgressDialog(Context context, String title) {
		this.context = context;
		this.title = title;
		mBuilder = new AlertDialog.Builder(context);
		mDialog = mBuilder.create();
		// 在Dialog显示之后才能设置setContentView
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		View mView = LayoutInflater.from(context).inflate(
				R.layout.my_prgdlg_layout, null);
		int width = (int) context.getResources().getDimension(R.dimen.dialog_width);
		int height = (int) context.getResources().getDimension(R.dimen.progress_dlg_height);
		new ViewGroup.LayoutParams(width, height);
	    Window mWindow=mDialog.getWindow();
		mWindow.setContentView(mView);
		mProgressBar = (ProgressBar) mWindow.findViewById(R.id.progressBar);
		mTextView = (TextView) mWindow.findViewById(R.id.progressTitle);
		mTextView.setText(title);
	}
    
	public void show(){
		if(mDialog != null){
			mDialog.show();
		}
	}
	public void dismiss(){
		if(mDialog != null){
			mDialog.dismiss();
		}
	}
	
	
	/**
	 * Loops until mProgress reaches mMax, and then dismisses the dialog.
	 */
	private Thread progressRun=new Thread(){
		public void run(){
			while(mProgress < mMax){
				mProgressBar.setProgress(mProgress);
			}
			dismiss();
			
		}
	};
	
	private Thread progressCount=new Thread(){
		public void run(){
			while(mProgress < 100){
				mProgress++;
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			dismiss();
		}
	};
	
	/**
	 * A Thread can be started only once, so a second call throws IllegalThreadStateException.
	 */
	public void progressStart(){
		progressRun.start();
		
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		// Only stores the value. The title text on screen was set once in the constructor and is
		// not updated here.
		this.title = title;
	}

	/**
	 * @return the mProgress
	 */
	public int getmProgress() {
		return mProgress;
	}

	/**
	 * @param mProgress
	 *            the mProgress to set
	 */
	public void setmProgress(int mProgress) {
		this.mProgress = mProgress;
		mProgressBar.setProgress(mProgress);
	}

	/**
	 * @return the mSecondaryProgress
	 */
	public int getmSecondaryProgress() {
		return mSecondaryProgress;
	}

	/**
	 * @param mSecondaryProgress
	 *            the mSecondaryProgress to set
	 */
	public void setmSecondaryProgress(int mSecondaryProgress) {
		this.mSecondaryProgress = mSecondaryProgress;
		mProgressBar.setSecondaryProgress(mSecondaryProgress);
	}

	/**
	 * @return the mMax
	 */
	public int getmMax() {
		return mMax;
	}

	/**
	 * @param mMax
	 *            the mMax to set
	 */
	public void setmMax(int mMax) {
		this.mMax = mMax;
		mProgressBar.setMax(mMax);
	}

	/**
	 * @return the totalLen
	 */
	public int getTotalLen() {
		return totalLen;
	}

	/**
	 * @param totalLen the totalLen to set
	 */
	public void setTotalLen(int totalLen) {
		// Pushes the current mMax to the bar again. Progress that was already set is not
		// recomputed for the new total.
		this.totalLen = totalLen;
		setmMax(mMax);
	}

	/**
	 * @return the currentLen
	 */
	public int getCurrentLen() {
		return currentLen;
	}

	/**
	 * @param currentLen the currentLen to set
	 */
	public void setCurrentLen(int currentLen) {
		this.currentLen = currentLen;
		setmProgress(lenthToHundrad(currentLen));
	}
	
	/**
	 * Scales len onto 0..mMax, multiplying before dividing so small ratios are not truncated to 0.
	 * With mMax 100, totalLen 400 and len 100, the result is 25. totalLen must not be zero; the
	 * product is taken as a long, so lengths past 21 MB do not overflow.
	 */
	public int lenthToHundrad(int len){
		 	return (int) ((long) mMax*len/totalLen);
	} 
	
    
}
