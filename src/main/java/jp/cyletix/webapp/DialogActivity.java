/*
 * Asks the user whether to open the book named in a push intent's extras. On OK, it makes the
 * shared WindowMain load that book's info by member ID and book sequence. Every outcome finishes
 * the activity: OK, the cancel button, or dismissing the dialog. A missing or empty book_seq also
 * finishes it before any dialog appears.
 */
package jp.cyletix.webapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.cyletix.common.CommonApp;

public class DialogActivity extends Activity { 
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		final CommonApp commonApp = (CommonApp)getApplicationContext();

		// Intent (パラメータ)を取得 
		Intent intent = getIntent(); 
		final String bookSeq = intent.getStringExtra("book_seq");
		final String memId = intent.getStringExtra("mem_id");
		// The text of the msg extra is followed by a fixed question on a new line.
		String msg = intent.getStringExtra("msg")+"\nブックを表示しますか？";

		if (bookSeq == null || bookSeq.equals("")) {
			finish();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setMessage(msg) 
		
		    .setCancelable(true) 
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// CommonApp must already hold a WindowMain when OK is pressed.
					commonApp.getWindowMain().loadBookInfoTask(memId, bookSeq);
					finish(); 
					
				} 
		}) 
		    .setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) { 
					finish(); 
				} 
		})
		    .setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
		});
		builder.show();
	} 
}
