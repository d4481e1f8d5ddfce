package com.excel.android.flowview;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

public class Utils {
	@SuppressWarnings("unused")
	private static final String TAG = "FlowView";

	/**
	 * ファイルを削除する
	 * 
	 * @param f
	 *            ファイル
	 * @param deleteFolder
	 *            フォルダの場合、中身の削除後にフォルダ自身も削除するならtrue
	 * @return 削除に成功した場合はtrue、しない場合はfalse
	 */
	public static boolean deleteFile(File f, boolean deleteFolder) {
		// A missing path returns false. An empty directory kept because deleteFolder is false returns
		// true.
		boolean result = false;
		if (f.exists()) {
			if (f.isFile()) {
				result = f.delete();
			} else if (f.isDirectory()) {
				result = true;
				// Stops at the first failure; files already deleted stay deleted.
				for (File c : f.listFiles()) {
					// deleteFolder is passed down, so with false, subfolders are emptied but kept.
					result = deleteFile(c, deleteFolder);
					if (!result) {
						return false; // エラーが発生したらそこで終了
					}
				}
				if (deleteFolder) {
					result = f.delete(); // 中身をすべて削除した後に自身を削除
				}
			}
		}
		return result;
	}
	
	public static Charset getCharset(){
		// The names come sorted, so the first match in name order wins. If none matches, the
		// platform default is used.
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		Iterator<String> iter = charsets.keySet().iterator();
		Charset result = null;
		while(iter.hasNext()){
			String name = iter.next();
			String lower = name.toLowerCase();
			// 日本語で試そう。
			if(lower.contains("shift_jis") || lower.contains("ms_kanji") || lower.contains("csshiftjis")){ // 日本語文字コード
				result = charsets.get(name);
				break;
			}
		}
		if(result == null){
			result = Charset.defaultCharset();
		}
		return result;
	}
}
