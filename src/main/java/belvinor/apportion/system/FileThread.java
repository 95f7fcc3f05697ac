/*
 * Runs FileAccess jobs on a background thread. setAccessBuffer queues a job, blocking while
 * BUF_LIMIT jobs wait; run loops getAccessBuffer, which polls every INTERVAL ms and then executes
 * queued jobs in order. setAccess instead runs a job on the caller's thread once the queue has
 * drained. Both paths call access() only while holding FA_LOCK, so jobs never overlap.
 */
package belvinor.apportion.system;

import java.util.Vector;

/**
 * ファイルアクセス実行クラス
 */
public class FileThread extends Thread {

	/**
	 * アクセスバッファサイズ制限
	 */
	private static final int BUF_LIMIT = 1500;

	/**
	 * ループ間隔
	 */
	private static final long INTERVAL = 200;

	/**
	 * アクセスバッファ
	 */
	private Vector AccessBuffer;

	/**
	 * ファイルアクセスロック
	 */
	private Object FA_LOCK;

	public FileThread() {
		FA_LOCK = new Object();
		AccessBuffer = new Vector(BUF_LIMIT, 50);
	}

	/**
	 * ファイルアクセス処理
	 * 
	 * @param fa FileAccess
	 */
	public void setAccess(FileAccess fa) {

		try {
			// バッファが空になるまで待つ
			while ((this.isAlive() && AccessBuffer.isEmpty() == false)) {
				// Interrupting cuts the worker's sleep short so it drains the queue sooner; an
				// unstarted thread is not alive, so no wait occurs.
				this.interrupt();
				this.yield();
			}

			// ファイルアクセスを同期する
			synchronized (FA_LOCK) {
				// ファイルアクセスの実行
				fa.access();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * ファイルアクセス実行 ※バッファに設定する
	 * 
	 * @param fa FileAccess
	 */
	public void setAccessBuffer(FileAccess fa) {

		if (fa == null) {
			return;
		}

		// バッファに空きができるまで待つ
		while ((this.isAlive() && AccessBuffer.size() >= BUF_LIMIT)) {
			this.interrupt();
			this.yield();
		}

		// ファイルアクセスをバッファに格納する
		AccessBuffer.addElement(fa);
		System.out.print("+");
	}

	/**
	 * アクセスバッファ実行
	 */
	private void getAccessBuffer() {

		// バッファにデータが入るまで待つ
		while(true) {
			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
			}
			if (AccessBuffer.isEmpty() == false) {
				break;
			}
		}

		System.out.print("[S]");
		// ファイルアクセスを順次行う
		int i = 0;
		// A batch runs at most 500 jobs; the rest wait at least one more INTERVAL.
		for(i = 0; i < 500; i++) {
			FileAccess fa = null;
			synchronized(AccessBuffer) {
				// バッファが空なら終了
				if (AccessBuffer.isEmpty()) {
					break;
				}
				// The job stays queued while it runs, so setAccess keeps waiting until it ends;
				// finally removes it even if access throws.
				fa = (FileAccess)AccessBuffer.firstElement();
			}

			try {
				// ファイルアクセスの実行
				synchronized (FA_LOCK) {
					fa.access();
				}
			} finally {
				// バッファから削除する
				AccessBuffer.removeElement(fa);
			}
		}
		System.out.println("[E:" + i + "]");
	}

	/**
	 * ファイルアクセスバッファサイズ取得
	 * 
	 * @return アクセスバッファのサイズ
	 */
	public int getAccessBufferSize() {
		return (AccessBuffer.size());
	}
	
	/**
	 * 実行
	 */
	public void run() {

		try{ SystemInfo.OutputThread(this.getClass().getName()); }catch(Exception e){}

		// A direct run() call from another thread returns without looping.
		if (Thread.currentThread() != this) {
			return;
		}

		try {
			// A RuntimeException only ends the current batch; an Error ends the thread.
			while (true) {
				try {
					getAccessBuffer();
				} catch (RuntimeException e) {
					// スレッドはとまらない
					e.printStackTrace();
				}
			}
		} catch (Error e) {
			// スレッドが終了してしまう
			e.printStackTrace();
		}
		
	}
	
}
