/*
 * Downloads one issue's files in a background thread and records progress so a later call can
 * resume. It also handles local data: deleting issues, favourites and bitmap caching.
 * downloadMonthBook fetches and parses the issue XML when no pages are stored, then fetches cover
 * and small images (record type 0). downloadMonthBookContent fetches page content images (type 1),
 * then media one item at a time (type 2), chaining through transfer listener callbacks. The
 * running thread, record, page/media lists and the two handlers are shared fields that
 * interruptProgress stops and clears. initContext must supply the database helper before any query
 * runs.
 */
package com.solderel.nddaily.business;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.solderel.nddaily.NDDailyAvtivity;
import com.solderel.nddaily.db.DatabaseHelper;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.model.DownloadRecord;
import com.solderel.nddaily.model.MonthBooks;
import com.solderel.nddaily.model.MonthTotal;
import com.solderel.nddaily.model.PageMedia;
import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.net.Event;
import com.solderel.nddaily.net.TransferListener;
import com.solderel.nddaily.parse.XMLDataParser;
import com.solderel.nddaily.services.DataScannerService;
import com.solderel.nddaily.util.DateUtil;
import com.solderel.nddaily.util.FileUtil;
import com.velririx.android.util.StringUtil;
import com.solderel.ormlite.NDJHBaseDao;

import java.io.File;
import java.io.FileInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NDDailyBusiness {
	/**
	 * The single instance from getInstance; destroy drops it, and the next getInstance builds a
	 * fresh one that has no database helper until initContext is called again.
	 */
	private static NDDailyBusiness nddailyBusiness;
	
	/**
	 * A non-null value means a download counts as running; the start methods only build a new
	 * thread when it is null, and each phase sets it back to null when it finishes, fails or is
	 * interrupted.
	 */
	private Thread download_thread;
	
	/**
	 * Pages of the issue being downloaded; in type 1 the record's position indexes this list, and
	 * saveDownloadRecord turns that position back into a page id.
	 */
	private List<BookPage> bookPageList =null;
	/**
	 * Cover and small image URLs in page order, built by createDownLoadPath; in type 0 the
	 * record's position indexes this list.
	 */
	private List<String> coverAndSmallList =null;
	/**
	 * Media of the issue, loaded once per download and kept across the chained downloadPageMedia
	 * calls; in type 2 the record's position indexes it.
	 */
	private List<PageMedia> pageMediaList;
	
	/**
	 * Loaded by downloadMonthBookContent so that updateMonthBooks can mark it finished once the
	 * last media item is in.
	 */
	private MonthBooks month_book;
	
	private DatabaseHelper databaseHelper;

	/**
	 * Folder of the last page that has a cover path; every cover and small image is written into
	 * it.
	 */
	private String baseUrl =null;
	
	/**
	 * Progress of the current download: down_type 0, 1 or 2 for the phase, currPosition as an
	 * index into that phase's list and type_id as the id of the item at that index.
	 */
	private DownloadRecord downloadRecord;
	
	/**
	 * Receives text tips (what 0, string in obj) and close requests (what 1).
	 */
	private Handler tipsHandler;
	
	/**
	 * Receives cover/small progress and network failure messages.
	 */
	private Handler uiHandler;
	
	//下载失败图片次数
	private final static int MAX_IMAGE_FAILED_COUNT =10 ;
	
	protected NDDailyBusiness() {
		
	}
	
	/**
	 * Must run before any method that touches the database; a null helper is rejected at once
	 * rather than failing later inside a download thread.
	 */
	public void initContext(DatabaseHelper db) {   
		if (db == null) {
			throw new NullPointerException("DatabaseHelper is null.");
		}
		this.databaseHelper = db;
	}
	
	/**
	 * Builds the instance on first use; it has no database helper until initContext is called.
	 */
	public static  NDDailyBusiness getInstance() {
		if (nddailyBusiness == null ) {
			synchronized (NDDailyBusiness.class) {
				System.out.println(" new instance: ");
				nddailyBusiness = new NDDailyBusiness();
			}
		}
		return nddailyBusiness;
	}
	
	/**
	 * Drops only the database helper; the download state stays. saveDownloadRecord then skips its
	 * write, and other queries fail until initContext is called again.
	 */
	public static void resetContext() {
		try {
			if (nddailyBusiness != null) {
				nddailyBusiness.databaseHelper = null;
			}
		} catch (Exception e) {
			
		}
	}
	
	public static void destroy() {
		 nddailyBusiness =null;
	} 
		
	/**
	 * Starts a download only when no thread is alive; otherwise it only points uiHandler at the
	 * new handler, so the running download reports there.
	 */
	public void resumeDownloadMonthBook(final MonthBooks monthBooks, final Handler handler) throws Exception {
		uiHandler =handler;
		System.out.println(" resumeDownloadMonthBook.download_thread" + download_thread);
		if (download_thread ==null || !download_thread.isAlive()) {
				  downloadMonthBook(monthBooks, handler);
		} 
	}
	
	public void downloadMonthBook(final MonthBooks monthBooks, final Handler handler) throws Exception {
		// interruptProgress stops any running download and clears every shared field, uiHandler
		// and download_thread included, so the handler is set after it and the null check below
		// passes.
		interruptProgress();
		uiHandler =handler;
		if (download_thread == null) {
			 download_thread=new Thread(){
				@Override
				public void run() {
						try {
								 // A stored record for this issue key carries the type_id from
								 // which createDownLoadPath resumes; a new one starts the
								 // cover/small phase.
								 downloadRecord = queryDownloadRecord(monthBooks.getKey());
								if (downloadRecord == null) {
									downloadRecord = new DownloadRecord();
									downloadRecord.setDownload_date(monthBooks.getKey());
									downloadRecord.setDown_type(0);
								}
								// Pages already stored for this issue skip the XML fetch and go
								// straight to the cover/small pass.
								bookPageList = queryPageBook(monthBooks.getId());
								if (StringUtil.isNull(bookPageList)) {
									// Allows four attempts: failures at count 3, 2 and 1 each
									// decrement, and a failure at 0 rethrows to the outer handler.
									int count = 3;
									String book_xml_path = "/sdcard/sdcard_ext/data/com.solderel.nddaily/" + monthBooks.getKey() + File.separator + "XML.xml";
									String remote_url = monthBooks.getUrl().endsWith("/") ? (monthBooks.getUrl() + "XML.xml") : (monthBooks.getUrl()  + "/" + "XML.xml");
									while (true) {
											try {
												boolean result = DownloadManager.simpleDownload(remote_url, book_xml_path);
												// A false result leaves the loop without parsing or
												// starting the cover/small pass.
												if (result) {
													// The parser stores the pages and fills fields of
													// monthBooks, which is then written back together
													// with a default local cover path under the issue
													// folder.
													bookPageList = (List) XMLDataParser.parse(new File(book_xml_path), databaseHelper,monthBooks);
													System.out.println(" update monthBooks: " + monthBooks.getSections());
													if (StringUtil.isNull(monthBooks.getLocal_path())) {
														monthBooks.setLocal_path("/sdcard/sdcard_ext/data/com.solderel.nddaily/" + monthBooks.getKey() + File.separator + monthBooks.getCover_small());
													}
													databaseHelper.getMonthBooksDao().update(monthBooks);
													createDownLoadPath(bookPageList, downloadRecord);
												}
												break;
											 } catch (Exception e) {
												 if (count <=0) {
													 throw e;
												 }
												 count--;
											}
									}
								} else {
									 createDownLoadPath(bookPageList, downloadRecord);
								}
							} catch (Exception e) {
								// Any failure tells the UI the network is unusable (arg1 0), saves
								// the progress so far and releases the thread slot.
								e.printStackTrace();
								if (uiHandler != null) {
									Message msg = uiHandler.obtainMessage(NDDailyAvtivity.UIHandler.MSG_TYPE_NETWORK_INVALID);
									msg.arg1 =0;
									uiHandler.sendMessage(msg);
								}
								saveDownloadRecord();
								download_thread =null;
							}
					   }
			};
			download_thread.start();
		} 
	}

	/**
	 * Reports only whether the field is set, not whether the thread is alive;
	 * resumeDownloadMonthBook checks isAlive instead.
	 */
	public boolean isRunning() {
		return this.download_thread != null;
	}
	
	/**
	 * The steps run in order: close the tip, stop the active transfer, flag the record as stopped,
	 * interrupt the thread and save. The running loops hold the record as a parameter, so they
	 * still see the stop flag after the field is cleared.
	 */
	public void interruptProgress() {
		try {
			System.out.println("interruptProgress");
			closeProcessToast(0);
			DownloadManager.interruptDownloadTask();
			if (downloadRecord != null) {
				downloadRecord.setStopDownload(true);
			}
			if (download_thread != null) {
				download_thread.interrupt();
			}
			// Saved before the finally block clears the lists, because saving reads them to turn
			// the position into an item id.
			saveDownloadRecord();
		} catch (Exception e) {
				e.printStackTrace();
		} finally {
				tipsHandler =null;
				uiHandler =null;
				downloadRecord =null;
				download_thread=null;
				pageMediaList =null;
				coverAndSmallList =null;
				bookPageList=null;
				month_book =null;
		}
	}
	
	/**
	 * Resumes content download for an issue only when nothing is running and the current record is
	 * not a cover/small one. It is also skipped when the issue is already finished. Failures are
	 * only printed.
	 */
	public void resumeDownloadThread( final Handler tipsHandler,  final String publish_time) {
		try {
				this.tipsHandler =tipsHandler;
				if (download_thread == null && 
						(downloadRecord == null || downloadRecord.getDown_type() != 0)) {
					MonthBooks monthBooks = (MonthBooks) databaseHelper.getMonthBooksDao().queryWhereEqData("key", publish_time, null, false);
					if (monthBooks != null) {
						int downStatus =monthBooks.getDownLoadStatus();
						// Status 3 is what updateMonthBooks writes once every image and media item
						// is in.
						if (downStatus != 3) {
								 downloadMonthBookContent(publish_time, tipsHandler);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
	   }
	
	/**
	 * An empty publish time does nothing. Otherwise any running download is stopped and the
	 * content phases start on a new thread. On failure the record is saved, a tip is sent and the
	 * tip is closed after 10 seconds.
	 */
	public void downloadMonthBookContent(final String publish_time, final  Handler tipsHandler) {
		if (!StringUtil.isNull(publish_time)) {
			interruptProgress();
			this.tipsHandler =tipsHandler;
			if (download_thread == null) {
				this.download_thread =  new Thread(){
					@Override
					public void run() {
						System.out.println(" downloadMonthBookContent begin ");
						try {
							 	month_book = (MonthBooks) databaseHelper.getMonthBooksDao().queryWhereEqData("key", publish_time, null, false);
							    // A stored type 1 or type 2 record resumes its phase from its
							    // saved item id; only a missing record starts fresh at type 1.
							    downloadRecord = queryDownloadRecord(publish_time);
							    if (downloadRecord == null) {
							    	downloadRecord = new DownloadRecord();
							    	downloadRecord.setDown_type(1);
							    	downloadRecord.setDownload_date(publish_time);
				    			} else if (downloadRecord.getDown_type() == 0) {
							    	// A stopped cover/small pass left this record; the content starts at
							    	// the first page.
							    	downloadRecord.setDown_type(1);
							    	downloadRecord.setType_id(-1);
				    			}
							    downloadPageContent(downloadRecord);
						} catch (Exception e) {
								e.printStackTrace();
								try {
									saveDownloadRecord();
									sendTipsMessage("\u56fe\u7247/\u89c6\u9891\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc!");
									closeProcessToast(10000);
									download_thread =null;
								 } catch (Exception e1) {
								}
						  }
						System.out.println(" downloadMonthBookContent end ");
					}	
				};
				download_thread.start();
			} 
		}
	}
	
	/**
	 * Linear search by page id; returns -1 for a null or empty list or an id that is not present.
	 */
	public Integer getPositionFromList(List<BookPage> bookPageList,int id) {
		if (!StringUtil.isNull(bookPageList)) {
			int size = bookPageList.size();
			for (int i = 0; i < size; i++) {
				if (bookPageList.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Same search over media ids, with the same -1 result when nothing matches.
	 */
	public Integer getFromPageMediaList(List<PageMedia> pageMediaList,int id) {
		if (!StringUtil.isNull(pageMediaList)) {
			int size = pageMediaList.size();
			for (int i = 0; i < size; i++) {
				if (pageMediaList.get(i).getId() == id) {
					return i;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Phase 1 downloads each page's content image from the saved page onward. It then moves the
	 * record to type 2 and goes on to media. Media is skipped when the tips handler is a
	 * DataScannerService.UIHandler; then the record is saved and the thread released.
	 */
	private void  downloadPageContent(DownloadRecord downloadRecord) throws Exception{
	 	if (downloadRecord.getDown_type() == 1) {
			bookPageList = queryPageBook(downloadRecord.getDownload_date());
			// With no pages stored the method returns at once, leaving the record at type 1.
			if (StringUtil.isNull(bookPageList)) {
				return;
			}
			 // A saved page id overrides the saved position; an id no longer in the list gives -1,
			 // which the next line turns into 0.
			 if (downloadRecord.getType_id() != -1) {	
				 downloadRecord.setCurrPosition(getPositionFromList(bookPageList, downloadRecord.getType_id()));
			 }
			 int i = downloadRecord.getCurrPosition() < 0 ? 0 :downloadRecord.getCurrPosition();
			 int failed_count = 0 ;
			 int book_size = bookPageList.size();
			 // A position past the end of the list, for instance after the page list shrank,
			 // restarts from the first page.
			 if ( i >= book_size ) {
				 i =  0;
			 }
			 for (; i  < book_size; i++ ) {
				 BookPage bookPage = bookPageList.get(i);
				 // Checked before each page; a stopped pass returns without saving because
				 // interruptProgress already saved it.
				 if (downloadRecord == null || downloadRecord.isStopDownload()) {
					 return;
				 }
				 // Pages with no content URL are passed over without moving the saved position.
				 if (!StringUtil.isNull(bookPage.getHori_content_url())) {
					downloadRecord.setCurrPosition(i);
				    String local_file = bookPage.getHori_content_local_path();
					sendTipsMessage("\u56fe\u7247\u4e0b\u8f7d\u4e2d\uff1a" + i + "/" + book_size);
					// Four attempts per page; when all fail, the page is skipped and failed_count
					// grows. The tenth skipped page rethrows and ends the whole pass.
					int count = 3;
					while(true) {
							try {
									DownloadManager.simpleDownload(bookPage.getHori_content_url(), 
											 local_file + ".tmp",  local_file);
								break;
					  } catch (Exception e) {
							if (count <=0) {
								if (++failed_count >=  MAX_IMAGE_FAILED_COUNT) {
									throw e;
								}
								break;
							}
							count--;
					  }
					}
				} 
			}
			// With the images done, the record moves to type 2 at position -1 and type_id -1, so
			// media starts from its first item.
			closeProcessToast(0);
			downloadRecord.setCurrPosition(-1);
			downloadRecord.setDown_type(2);
			downloadRecord.setType_id(-1);
		} 
		if (tipsHandler != null && tipsHandler instanceof DataScannerService.UIHandler) {
			saveDownloadRecord(downloadRecord);
			download_thread =null;
			return;
		} 
		downloadPageMedia(downloadRecord);
	 }
	
	/**
	 * Sends a close request (what 1) after delay milliseconds; nothing is sent when no tips
	 * handler is set.
	 */
	private void closeProcessToast(int delay) {
		if (tipsHandler != null) {
			   Message msg = tipsHandler.obtainMessage(1);
			   tipsHandler.sendMessageDelayed(msg, delay);
		}
	}
	
	/**
	 * Marks the issue finished (status 3) by id with a raw update; a null book, such as after an
	 * interrupt cleared month_book, is skipped.
	 */
	private void updateMonthBooks(MonthBooks month_book) throws SQLException {
		if (month_book != null) {
				databaseHelper.getMonthBooksDao().updateRaw("update monthBooks set downLoadStatus = 3 where id = " + month_book.getId());
			}	
	 }
	
	private void deleteDownloadRecord(DownloadRecord downloadRecord) throws SQLException {
		databaseHelper.getDownloadRecordDao().delete(downloadRecord);
	}
		
	/**
	 * Looks the record up by issue key before handing it to the delete.
	 */
	public void deleteDownloadRecord(String publish_time) throws SQLException {
		DownloadRecord downloadRecord = queryDownloadRecord(publish_time);
		databaseHelper.getDownloadRecordDao().delete(downloadRecord);
	}
	
	/**
	 * An empty key falls back to an ordered query on download_date instead of an exact match.
	 */
	private DownloadRecord queryDownloadRecord(String publish_time) throws SQLException {
		NDJHBaseDao<DownloadRecord,Integer> downloadDao = databaseHelper.getDownloadRecordDao();
		if (StringUtil.isNull(publish_time)) {
			return  downloadDao.queryOrderData(new String[]{"download_date"},  new Boolean[]{false});
		}
		return downloadDao.queryWhereEqData("download_date", publish_time, null, false);
	}
	
	/**
	 * Returns null for an empty publish time or on a SQL error; callers test the result with
	 * StringUtil.isNull, so null and empty are handled alike.
	 */
	private List<BookPage> queryPageBook(String publish_time) {
		List<BookPage> result =null;
		try {
			if (!StringUtil.isNull(publish_time)) {
				NDJHBaseDao<BookPage,Integer> bookPageDao = databaseHelper.getBookPageDao();
				QueryBuilder<BookPage, Integer> queryBuilder= bookPageDao.queryBuilder();
				queryBuilder.where().eq("publish_time", publish_time);
				result = bookPageDao.query(queryBuilder.prepare());
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pages belonging to one issue id; a SQL error is printed and gives null.
	 */
	public List<BookPage> queryPageBook(int month_book_id) {
		List<BookPage> result =null;
		try {
		     NDJHBaseDao<BookPage,Integer> bookPageDao = databaseHelper.getBookPageDao();
			 QueryBuilder<BookPage, Integer> queryBuilder= bookPageDao.queryBuilder();
			 queryBuilder.where().eq("month_book_id", month_book_id);
			 result = bookPageDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 下载多媒体内容
	 * @param downloadRecord
	 * @return
	 * @throws Exception
	 */
	private boolean downloadPageMedia(final DownloadRecord downloadRecord) throws Exception {
		boolean result =true;
		if (StringUtil.isNull(pageMediaList)) {
			// Queried only when the list is empty, so the chained calls for later items reuse the
			// list loaded by the first call.
			pageMediaList = queryPageMedia(downloadRecord.getDownload_date());
		}
		if (!StringUtil.isNull(pageMediaList)) {
			final int pageMediaCount = pageMediaList.size();
			// The saved media id is mapped to an index only when the position is 0 or less.
			// Chained calls carry positions of 1 and up, so they skip this lookup.
			if (downloadRecord.getType_id() != -1) {
				if (downloadRecord.getCurrPosition() <= 0) {
					downloadRecord.setCurrPosition(getFromPageMediaList(pageMediaList, downloadRecord.getType_id()));
				}
			}
			// A negative position, such as -1 set at the end of the image phase, starts at the
			// first item.
			int i =downloadRecord.getCurrPosition() > 0 ? downloadRecord.getCurrPosition() :0;
			// A position at or past the end downloads nothing and returns true.
			if (i < pageMediaCount) {
				if (downloadRecord == null  || downloadRecord.isStopDownload()) {
					return false;
				}
				final PageMedia pageMedia =  pageMediaList.get(i);
				downloadRecord.setCurrPosition(i);
				downloadRecord.setType_id(pageMedia.getId());
				// Three tries for the thumbnail, with failures ignored, so a missing thumbnail
				// never blocks its video.
				int j =3;
				while(j-->0) {
					try {
							DownloadManager.simpleDownload(pageMedia.getMedia_thumb_url(), pageMedia.getMedia_thumb_local_path());
			    			break;
					} catch (Exception e) {
					}
				}
			    // Captured for the progress text, which shows it 1-based, for example 2/5 for
			    // index 1.
			    final int pre_index =i;
			    // Only one video is downloaded per call. Status 104 (finished) moves the position
			    // forward, saves it and calls this method again for the next item. After the last
			    // item, the book is marked as downloaded (status 3), the record is removed and the
			    // thread is released. Status 105 saves the record so a later resume can continue
			    // from this item. The record is saved before the download starts, so a fast finish
			    // can't be followed by a stale save.
			    saveDownloadRecord(downloadRecord);
			    DownloadManager.createDownloadTask(pageMedia.getMedia_url(), 5, 
						pageMedia.getMedia_local_path(), new TransferListener() {
							@Override
							public void handleEvent(Event event) {
								try {
									if (Event.TRANSFER_STATUS_COMPLETED == event.getTransferStatus()) {
										// Uses the record's position rather than pre_index. With 3
										// items the position goes 0, 1, 2; at 2 the test 2 < 2
										// fails, and the issue is marked finished.
										if(downloadRecord.getCurrPosition() < pageMediaCount -1 && !downloadRecord.isStopDownload()) {
											    downloadRecord.setCurrPosition(downloadRecord.getCurrPosition() + 1);
											    saveDownloadRecord();
												downloadPageMedia(downloadRecord);
										} else {
											    updateMonthBooks(month_book);
											    closeProcessToast(0);
												if (downloadRecord != null) {
													removeDownloadRecord();
												}
												download_thread =null;
										}	
									} else if (Event.TRANSFER_STATUS_FAILED == event.getTransferStatus()) {
										sendTipsMessage("\u89c6\u9891\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc!");
										closeProcessToast(5000);
										saveDownloadRecord();
										download_thread =null;
									}
							 } catch (Exception e){
								e.printStackTrace();
							 }
								
						}
								
							@Override
							public void handleProgress(String url, float progress) {
									    // Rounds progress to two decimals: 37.456 becomes 3745.6,
									    // rounds to 3746 and shows as 37.46.
									    sendTipsMessage("\u89c6\u9891\u4e0b\u8f7d\u4e2d\uff1a" + Math.round(progress*100.0F)/100.0F + "% "+ (pre_index + 1) + "/" + pageMediaCount);
									    System.out.println("url: " + url +" progress: " + progress);
							}
			    			  });
			    }
		   } else {
			   // An issue without videos is complete once its images are in.
			   updateMonthBooks(month_book);
			   closeProcessToast(0);
			   removeDownloadRecord();
			   download_thread =null;
		   }
		return  result;
	    }
	
	/**
	 * Media rows of one issue; a SQL error is printed and gives null.
	 */
	public List<PageMedia> queryPageMedia(String publish_time) {
		List<PageMedia> result =null;
		try {
			NDJHBaseDao<PageMedia,Integer> pageMediaDao = databaseHelper.getPageMediaDao();
			QueryBuilder<PageMedia, Integer> queryBuilder= pageMediaDao.queryBuilder();
			queryBuilder.where().eq("publish_time", publish_time);
			result = pageMediaDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	/**
	 * Lists each page's cover URL, when present, followed by its small URL. Entries of pages whose
	 * id is below the saved type_id are counted as done. With pages 10 (cover and small), 11
	 * (small only) and 12, and type_id 12, the pass starts at index 3. This relies on page ids
	 * rising in list order.
	 */
	private void  createDownLoadPath(List<BookPage> bookPageList, DownloadRecord downloadRecord) throws Exception{
		if (!StringUtil.isNull(bookPageList)) {
			int downloadPosition =0;
			coverAndSmallList = new ArrayList<String>();
			for (int i = 0; i < bookPageList.size(); i++) {
				if (bookPageList.get(i) instanceof BookPage) {
					BookPage bookPage = bookPageList.get(i);
					if (!StringUtil.isEmpty(bookPage.getHori_cover_url())) {
						coverAndSmallList.add(bookPage.getHori_cover_url());
						// Overwritten for each page that has a cover, so the last such page's
						// folder receives every image.
						baseUrl =  FileUtil.getParentFile(bookPage.getHori_cover_local_path());
						if (bookPage.getId() < downloadRecord.getType_id()) {
							downloadPosition++;
						}
					}
					// The small URL is added even when empty; downloadCoverAndSmall skips empty
					// entries.
					coverAndSmallList.add(bookPage.getHori_small_url());
					 if (bookPage.getId() < downloadRecord.getType_id()) {
						downloadPosition++;
					}
				}
			}
			downloadRecord.setCurrPosition(downloadPosition);
			 downloadCoverAndSmall(downloadPosition, downloadRecord);
		 }
	}
	
	/**
	 * Walks the URL list from startPosition until the end or a stop. Each file gets four tries: a
	 * false result or an exception at count 3, 2 or 1 retries. A false at 0 moves on; an exception
	 * at 0 counts a failure, and the tenth such failure rethrows.
	 */
	private void downloadCoverAndSmall(int startPosition, DownloadRecord downloadRecord) throws Exception {
		if (!StringUtil.isNull(coverAndSmallList)) {
			int size = coverAndSmallList.size();
			int failed_count =0 ;
			for (int i = startPosition; i < size && downloadRecord != null && !downloadRecord.isStopDownload(); i++) {
				int count =3;
				downloadRecord.setCurrPosition(i);
				String downUrl =coverAndSmallList.get(i);
				if (!StringUtil.isNull(downUrl)) {
					// The local name comes from FileUtil.formatFileName applied to the URL, placed
					// in baseUrl's folder.
					String fileName = baseUrl + File.separator +  FileUtil.formatFileName(downUrl);
					while (true) {
						try {
								System.out.println("Download cover and small image\uff0c url\uff1a"
								        + downUrl + " local_path: "  + fileName + " count: " + i + "/" + size);
							   	boolean result = DownloadManager.simpleDownload(downUrl,  fileName);
							   	if (result) {
									// Progress is i + 1 done out of size, sent only below size, so
									// the size/size message comes from the end of the pass alone.
									if (i + 1 < size) {
										sendProgressMessage(size, i + 1);
									}
									break;
							   	} else if (count <=0) {
							   		break;
							   	}
						 } catch (Exception e) {
							 if (count <=0) {
								 if ( ++failed_count >=MAX_IMAGE_FAILED_COUNT) {
									 throw e;
								 } 
								 break;
							 }
						}
						count--;
				  }
			 }
		   }
			// The record is removed and the thread released once the cover/small pass ends, even if
			// some files were skipped. The final progress message reports size/size, and only it
			// does, so the completion is heard once. A stopped pass does neither: its record was
			// saved when it was stopped, and the fields may already hold a new download's.
			if (!downloadRecord.isStopDownload()) {
				removeDownloadRecord();
				download_thread =null;
				sendProgressMessage(size, size);
			}
		}
	}
	    	
	/**
	 * arg1 carries the total count and arg2 the number finished.
	 */
	private void sendProgressMessage(int maxSize,int progress) {
		if (uiHandler != null) {
			Message msg = uiHandler.obtainMessage(NDDailyAvtivity.UIHandler.MSG_TYPE_UPDATE_COVER_PROGRESS);
			msg.arg1 =maxSize;
			msg.arg2 =progress;
			uiHandler.sendMessage(msg);
        }
	}
	
	/**
	 * Stops tips and close requests only; the download itself keeps running.
	 */
	public void cleanTipsHandler() {
		tipsHandler =null;
	}
	
	private void sendTipsMessage(String message) {
		System.out.println("download_hander: " + tipsHandler + " message: " + message);
		if (tipsHandler != null) {
			Message msg = tipsHandler.obtainMessage(0, message);
			tipsHandler.sendMessage(msg);
		}
	}
		
	public void saveDownloadRecord() {
		saveDownloadRecord(downloadRecord);
	}
	
	/**
	 * Refreshes type_id from the current position before writing. Type 0 resolves the cover/small
	 * URL to its page, type 1 reads bookPageList, and type 2 reads pageMediaList. A record with id
	 * 0 is inserted, otherwise updated. Without a database helper, type_id is still refreshed but
	 * nothing is written.
	 */
	public void saveDownloadRecord(DownloadRecord downloadRecord) {
		try {
			if (downloadRecord != null) {
				int currPosition = downloadRecord.getCurrPosition();
				if (downloadRecord.getDown_type() == 0) {
					createRecord(downloadRecord);
				} else if (downloadRecord.getDown_type() == 1) {
					if (currPosition >= 0 && bookPageList.size() > currPosition) {
						BookPage bookpage = bookPageList.get(currPosition);
						downloadRecord.setType_id(bookpage.getId());
					}
				} else if (downloadRecord.getDown_type() == 2){
					if (currPosition >= 0 && !StringUtil.isNull(pageMediaList) && pageMediaList.size() > currPosition) {
						PageMedia pageMedia = pageMediaList.get(currPosition);
						downloadRecord.setType_id(pageMedia.getId());
					}
				} 
				System.err.println(">>>>>>saveDownloadRecord:" +downloadRecord.toString()); 
				if (databaseHelper != null) {
				   if (downloadRecord.getId() == 0) {
					databaseHelper.getDownloadRecordDao().create(downloadRecord);
			    } else {
					databaseHelper.getDownloadRecordDao().update(downloadRecord);
			    }
			  }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Deletes the row only when it was stored (id above 0), then clears the field so later saves
	 * of this download write nothing.
	 */
	private void  removeDownloadRecord() {
		try {
			if (downloadRecord != null) {
				if (downloadRecord.getId() > 0) {
					databaseHelper.getDownloadRecordDao().delete(downloadRecord);
				}
				downloadRecord =null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Finds the page owning the URL at the saved position: a "_b.jpg" suffix searches the cover
	 * column and "_s.jpg" the small column. Without a list or with position -1, the first page's
	 * id is used.
	 */
	private void  createRecord(DownloadRecord download) {
		if (!StringUtil.isNull(coverAndSmallList) && download.getCurrPosition().intValue() != -1) {
			String downUrl = coverAndSmallList.get(download.getCurrPosition());
			if (!StringUtil.isEmpty(downUrl)) {
				String colName ="";
				if (downUrl.endsWith("_b.jpg")) {
					colName ="hori_cover_url";
				} else if (downUrl.endsWith("_s.jpg")) {
					colName ="hori_small_url";
				}
				BookPage bookpage = queryDownloadBook(download.getDownload_date(), colName, downUrl);
				if (bookpage != null) {
						download.setType_id(bookpage.getId());
				} else {
					Log.e("NDDailyBusiness", " someting is wrong ");
				}
			}
		} else {
			if (!StringUtil.isNull(bookPageList)) {
				BookPage bookpage = bookPageList.get(0);
				download.setType_id(bookpage.getId());
			} else {
				Log.e("NDDailyBusiness 349", "bookPageList is null");
			}
		}
	}
	
	/**
	 * First page of the issue whose given column equals the value; null when none matches or the
	 * query fails.
	 */
	private BookPage queryDownloadBook(String publish_time, String colName,String colValue) {
		BookPage bookpage =null;
		try {
			NDJHBaseDao<BookPage,Integer> bookPageDao = databaseHelper.getBookPageDao();
			QueryBuilder<BookPage, Integer> queryBuilder= bookPageDao.queryBuilder();
			queryBuilder.where().eq("publish_time", publish_time).and().eq(colName,colValue);
			bookpage = bookPageDao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return bookpage;
	}
	
	/**
	 * 查询收藏夹列表
	 * @return
	 */
	public List<BookPage> getFavoriteBookPageList() {
		List<BookPage> result = null;
		try {
			NDJHBaseDao<BookPage,Integer> bookDao = databaseHelper.getBookPageDao();
			QueryBuilder<BookPage, Integer> queryBuilder= bookDao.queryBuilder();
			queryBuilder.where().eq("collection_flag",true);
			result = bookDao.query(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
 	}
	
	/**
	 * The shared list is set by downloads and cleared by interruptProgress, so it may be null.
	 */
	public List<BookPage> getBookPageList() {
		return bookPageList;
	}

	public void setBookPageList(List<BookPage> bookPageList) {
		this.bookPageList = bookPageList;
	}
	
	/**
	 * Recycles each cached bitmap named in the list, then clears the list and the whole cache;
	 * bitmaps cached under other paths are dropped from the map without being recycled. An empty
	 * list leaves the cache alone.
	 */
	public void recycleImg(Map<String, Bitmap> bitmapCache,List<String> imgPathList) {
		if (imgPathList != null && imgPathList.size() > 0) {
			for (int i = 0; i < imgPathList.size(); i++) {
				String imgPath = imgPathList.get(i);
				Bitmap bit = bitmapCache.get(imgPath);
				if (bit != null) {
					bit.recycle();
				}
				printf("recycleImg: " +imgPath);
			}
			imgPathList.clear();
			bitmapCache.clear();
		}
	}
	
	/** 创建当前位图:
	 * imgPath 当前图片目录
	 * recyclePathList 需要先回收的图片
	 */
	public Bitmap createBitmapByPath(Map<String, Bitmap> bitmapCache,String imgPath,List<String> recyclePathList) {
		Bitmap imgBit=null;
		if (StringUtil.isEmpty(imgPath)) {
			return null;
		}
		recycleSecImg(bitmapCache, recyclePathList);
		if (bitmapCache != null && (imgBit = bitmapCache.get(imgPath)) != null) {
			printf(imgPath + " not need to create");
			return imgBit;
		}
		if (imgBit == null) {
				try {
					imgBit = BitmapFactory.decodeFile(imgPath);
					if (imgBit != null) {
						if (bitmapCache ==null) {
							bitmapCache = new HashMap<String, Bitmap>();
						}
						bitmapCache.put(imgPath, imgBit);
					} else {
						System.err.println(" this img is lost -----" +imgPath);
					}
				} catch (OutOfMemoryError err) {
					err.printStackTrace();
					printf("844 =========  outofMemoryError");
					System.gc();
				}
		}
		return imgBit;
	}
	
	/**
	 * 回收 recyclePathList 中的图片
	 */
	public void recycleSecImg(Map<String, Bitmap> bitmapCache,List<String> recyclePathList) {
		if (!StringUtil.isNull(recyclePathList)) {
			for (int i = 0; i < recyclePathList.size(); i++) {
				String recyclePath = recyclePathList.get(i);
				Bitmap firstBit = bitmapCache.get(recyclePath);
				if (firstBit != null) {
					firstBit.recycle();
					bitmapCache.remove(recyclePath);
				} else {
					Log.e("NDDailyBusiness", " map is not cotains this img" + recyclePath);
				}
			}
		}
	}
	/**
	 * 按最大宽度缩放解码图片文件
	 */
    public Bitmap decodeFile(final String filePath, final int maxWidth){
   	  if (!StringUtil.isEmpty(filePath)) {
   		  File f =new File(filePath);
   		  if (f == null || !f.exists()) {
   			  return null;
   		  }
   		  Bitmap b = null;
   		  FileInputStream fis =null;
   		  try {
   		      BitmapFactory.Options o = new BitmapFactory.Options();
   		      o.inJustDecodeBounds = true;
   		      o.inTempStorage= new byte[100 * 1024]; 
   		      o.inPurgeable = true; 
   		      fis = new FileInputStream(f);
   		      BitmapFactory.decodeStream(fis,null,o);
   		      fis.close();
   		      int scale = 1;
   		      if (o.outWidth > maxWidth) { 
   		    	  // When the image is wider than maxWidth, the sample size is the power of
   		    	  // two nearest to longest side / maxWidth, taken on a log scale. For
   		    	  // example, 4000x3000 with a limit of 1000 gives 1000/4000 = 0.25,
   		    	  // log(0.25)/log(0.5) = 2, so the scale is 4 and the result is about 1000x750.
   		    	  // The longest side is used, so a tall narrow image is scaled by its height.
   		    	  scale = (int)Math.pow(2, (int) Math.round(Math.log(maxWidth / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));  
   		      }
   		      BitmapFactory.Options o2 = new BitmapFactory.Options();
   		      o2.inSampleSize = scale; 
   		      // A new stream is opened because the bounds pass has already read through the first
   		      // one.
   		      fis = new FileInputStream(f);   	  
   		      b = BitmapFactory.decodeStream(fis,null,o2);
   		      fis.close(); 
   		  } catch (Exception e) {
   			e.printStackTrace();
   		  }
   		 return b;
   	  }
   	return null;
  }
    

	/**
	 * Deletes every book except the selected one and those already deleted (download status -1).
	 * Books are found by issue_date prefix, one stored month at a time.
	 */
	public void deleteAllData(int selected_books_id) throws Exception {
		try {
			List<MonthTotal> totalList = databaseHelper.getMonthTotalDao().queryForAll();
			if (!StringUtil.isNull(totalList)) {
				 NDJHBaseDao<MonthBooks,Integer> monthBooksDao = databaseHelper.getMonthBooksDao();
				 QueryBuilder<MonthBooks, Integer> queryBuilder= null;
				 for (int i = 0, total_size =totalList.size();  i < total_size; i++) {
					 MonthTotal monthTotal = totalList.get(i);
					 queryBuilder = monthBooksDao.queryBuilder();
					 queryBuilder.where().like("issue_date", monthTotal.getIssue_month() + "%");
						List<MonthBooks> bookList = monthBooksDao.query(queryBuilder.prepare());
						if (!StringUtil.isNull(bookList)) {
							 for (int j = 0,book_size =bookList.size();  j < book_size; j++) {
								 MonthBooks monthBooks = bookList.get(j);
									if (selected_books_id != monthBooks.getId() && monthBooks.getDownLoadStatus() != -1) {
										 deleteVersions(DateUtil.parse(monthBooks.getIssue_date(),  DateUtil.DEFAULT_SIMPLE_DATE_PARSE));
										 getInstance().deleteDownloadRecord(monthBooks.getKey());
									}
						}
					}
				}
		      }
	} catch (Exception e) {
		e.printStackTrace();
		throw e;
    }
 }
		
	/**
	 * Formats the date back into issue_date form to find the book; any failure, including no
	 * match, gives false.
	 */
	public boolean deleteVersions(Date selected_date) {
		try {
			MonthBooks monthBooks =  (MonthBooks) databaseHelper.getMonthBooksDao().queryWhereEqData("issue_date", DateUtil.formatDate(selected_date,DateUtil.DEFAULT_SIMPLE_DATE_PARSE), null, false);
			return deleteVersions(monthBooks);
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Marks the book deleted (-1). Favourite pages are kept and detached so they stay listed.
	 * Other pages lose their media, their three image files (each in its own try so one failure
	 * doesn't stop the rest) and their row. The finally block writes the status even when a step
	 * fails. A null book returns true and changes nothing.
	 */
	public boolean deleteVersions(MonthBooks monthBooks) {
		try {
			if (monthBooks != null)   {
				monthBooks.setDownLoadStatus(-1);
				List<BookPage> pageList =  databaseHelper.getBookPageDao().queryAllWhereEqData("month_book_id", monthBooks.getId(), null, false);
				boolean collected_flag =false; 
				if (!StringUtil.isNull(pageList)) {
					 BookPage bookPage =null;
					for (int i = 0; i < pageList.size(); i++) {
						bookPage =  pageList.get(i);
						if (bookPage.isCollection_flag()) {
								bookPage.setMonth_book_id(-1);
								databaseHelper.getBookPageDao().update(bookPage);	
								collected_flag =true;
						} else {
							    deletePageMedia(bookPage.getId()) ;
							    try {
							    	File hori_content_file = new File(bookPage.getHori_content_local_path()) ; 
							    	if (hori_content_file != null && hori_content_file.exists()) {
							    		hori_content_file.delete();
							    	}
							    }catch (Exception e) {
								}
							    try {
							    	File hori_cover_file = new File(bookPage.getHori_cover_local_path()) ;
							    	if (hori_cover_file != null && hori_cover_file.exists()) {
							    		hori_cover_file.delete();
							    	}
							    }catch (Exception e) {
							    }
							    try {
							    	File hori_small_file = new File(bookPage.getHori_small_local_path()) ;
							    	if (hori_small_file != null && hori_small_file.exists()) {
							    		hori_small_file.delete();
							    	}
							    }catch (Exception e) {	
							    }
							    databaseHelper.getBookPageDao().delete(bookPage);
							}
						}
	      		  }
					// The issue's cover file and folder are removed only when no favourite page
					// was kept, because kept pages still point at files in that folder.
					if (!collected_flag) {
						try {
							File local_file = new File(monthBooks.getLocal_path()); 
							local_file.delete();
							FileUtil.deleteFile(local_file.getParentFile());
					 } catch (Exception e) {
					     e.printStackTrace();
					}
	     	    }
		  }
			return true;
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (monthBooks != null) {
			try {
				databaseHelper.getMonthBooksDao().update(monthBooks);
			} catch (Exception e2) {
				
			}
		}
	}
	return false;
  }
	
	/**
	 * 添加到收藏夹
	 * @param bookPage
	 * @return
	 */
	public boolean updateToFavorite(BookPage bookPage) {
		try {
				bookPage.setCollection_flag(true);
				if (bookPage.getId() > 0) {
						databaseHelper.getBookPageDao().update(bookPage);
				} else {
					  databaseHelper.getBookPageDao().create(bookPage);
			   }
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
	}
	
	/**
	 * Deletes each media file and thumbnail, ignoring file errors item by item, then removes all
	 * the rows in one call; SQL errors are thrown to the caller.
	 */
	public void deletePageMedia(int page_id) throws SQLException {
		List<PageMedia> mediaList = databaseHelper.getPageMediaDao().queryAllWhereEqData("book_page_id", page_id, null, false);
		if (!StringUtil.isNull(mediaList)) {
			PageMedia pageMedia =null;
			for (int i = 0; i < mediaList.size(); i++) {
				pageMedia = mediaList.get(i);
				try {
						File media_file = new  File(pageMedia.getMedia_local_path());
						if (media_file.exists()) {
								media_file.delete();
						}
						File thumb_file = new File(pageMedia.getMedia_thumb_local_path());
						if (thumb_file.exists()) {
								thumb_file.delete(); 
					  } 
			 } catch (Exception e) {
			  }
			}
			databaseHelper.getPageMediaDao().delete(mediaList);
		}
	}
		
	/**
	 * Logs at warning level under a tag built from this class's simple name.
	 */
	public static void printf(String str) {
		Log.w("NDDaily."+ NDDailyBusiness.class.getSimpleName(), "###---| " + str + " |---");
	}
}
