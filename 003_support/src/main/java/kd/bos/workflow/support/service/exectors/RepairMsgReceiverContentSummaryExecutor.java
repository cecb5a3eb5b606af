/*
 * Repairs workflow message receiver records by copying each receiver's content summary and content
 * URL from its message, walking the receiver table backwards in time. execute runs up to times
 * rounds of repairMsgReceiverData, each reading one page of receivers newest first inside a window
 * of limitDays days ending at lastdate. queryMsgData and queryMultiMsgDataAndPackageData fetch the
 * messages, and updateMsgReceiverData splits receivers into those to save and those to delete.
 * Progress lives in the require map (lastdate, lastid, firstdate), which execute hands back in the
 * result so a later run resumes where this one stopped.
 */
package kd.bos.workflow.support.service.exectors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.support.model.HistoryRepairTaskParam;
import kd.bos.workflow.support.model.HistoryRepairTaskResult;
import kd.bos.workflow.support.model.RepairTaskState;
import kd.bos.workflow.support.service.HistoryRepairTaskExecutor;
import kd.bos.workflow.support.util.WfSupportUtil;

import org.jsoup.Jsoup;

public class RepairMsgReceiverContentSummaryExecutor implements HistoryRepairTaskExecutor {

	/**
	 * Keys of the require map: lastdate is the inclusive upper bound of the next window, firstdate
	 * the point below which the walk stops, and lastid the id below which rows at lastdate are
	 * still unread.
	 */
	private static final String LASTDATE = "lastdate";
	private static final String FIRSTDATE = "firstdate";
	private static final String LASTID = "lastid";
	/**
	 * Used as firstdate when no receiver has a createdate or the lookup throws.
	 */
	private static final String FIRSTDATE_VALUE = "2017-01-01 00:00:00.000";
	/**
	 * Rows per batch for message lookup and receiver save, and also the batch size for loading
	 * locale content in queryMsgData.
	 */
	private static final int SAVECOUNT = 300;
	/**
	 * Negative because it is added to the window end with Calendar.add, giving the default 10-day
	 * window unless require holds limitDays.
	 */
	private static final int LIMITDAYS = -10;
	private static final String WF_MSG_MESSAGE = "wf_msg_message";
	private static final String WF_MSG_RECEIVER = "wf_msg_receiver";
	private static final String CREATEDATE = "createdate";
	private static final String MESSAGEID = "messageId";
	private Log logger = LogFactory.getLog(RepairMsgReceiverContentSummaryExecutor.class);
	/**
	 * Every date stored in require is formatted and parsed with this pattern, so stored dates
	 * round-trip at millisecond precision.
	 */
	private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public HistoryRepairTaskResult execute(HistoryRepairTaskParam param) {
		int times = param.getTimes();
		int limitSize = param.getLimitSize();
		Map<String, Object> require = param.getRequire();
		if (require == null) {
			require = new HashMap<>(3);
		}
		// firstdate is recomputed on every run, overwriting any value passed in.
		require.put(FIRSTDATE, getFirstDate());

		HistoryRepairTaskResult result = new HistoryRepairTaskResult();
		logger.info("RepairMsgReceiverContentSummaryExecutor--limitsize: " + limitSize + ", times: " + times + ", require: " + require);
		for (int i = 0; i < times; i++) {
			if (repairMsgReceiverData(limitSize, require)) {
				logger.info("RepairMsgReceiverContentSummaryExecutor--repair is finished");
				// Stores a global flag marking this repair as done.
				WfSupportUtil.updateWfConfCenterInfo("global", "msg.msgreceiver.repaireMsgContentSummaryFinish", "true", "repaire msgreceiver contentSummary");
				result.setState(RepairTaskState.FINISHED);
				result.setRequire(require);
				return result;
			}
		}

		// Not finished yet: keep the progress (lastdate) for the next run
		logger.info("RepairMsgReceiverContentSummaryExecutor--lastDate: " + require.get(LASTDATE));
		result.setRequire(require);
		result.setState(RepairTaskState.RUNNING);
		return result;
	}

	/**
	 * Takes the createdate of the receiver with the lowest id that has one, read as the oldest
	 * record, and falls back to FIRSTDATE_VALUE when nothing is found or the query throws.
	 */
	private String getFirstDate() {
		Date date = null;
		QFilter[] timeFilter = new QFilter[]{ new QFilter(CREATEDATE, "is not null", null)};
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", WF_MSG_RECEIVER, CREATEDATE, timeFilter, "id", 1);) {
			Iterator<Row> iterator = dataSet.iterator();
			if (iterator.hasNext()) {
				Row row = iterator.next();
				date = row.getDate(CREATEDATE);
			}
		} catch (Exception e) {
			logger.info(String.format("RepairMsgReceiverContentSummaryExecutor--getFirstDate is Error %s", WfUtils.getExceptionStacktrace(e)));
		}

		return date != null ? format.format(date) : FIRSTDATE_VALUE;
	}

	/**
	 * Handles one page. It returns TRUE when nothing is left to repair, and FALSE when more may
	 * remain or when the page failed; on failure require keeps its old values, so the same page is
	 * read again.
	 */
	private Boolean repairMsgReceiverData(int limitSize, Map<String, Object> require){
		// Both default to now when the key is missing or unparsable, so the first run starts its
		// window at the current time.
		Date endTime = getTimeFromParm(require, LASTDATE);
		Date firstTime = getTimeFromParm(require, FIRSTDATE);

		// Passed the earliest receiver record: nothing left to repair
		if (endTime.compareTo(firstTime) < 0) {
			return Boolean.TRUE;
		}

		// Example: endTime T with no limitDays gives startTime T minus 10 days, so the window is
		// (T-10d, T].
		Date startTime = getStartTime(endTime, require);
		logger.info("RepairMsgReceiverContentSummaryExecutor--repairMsgReceiverData endTime: " + endTime + ", startTime: " + startTime);
		QFilter q1 = new QFilter("createdate", ">", startTime);
		QFilter q2 = new QFilter("createdate", "<=", endTime);
		// Rows at endTime are read only below the id of the last row read there (lastid), so more
		// rows than limitSize may share one createdate.
		Object lastId = require.get(LASTID);
		// Without a lastid the Long.MAX_VALUE bound lets every row at endTime through.
		QFilter q3 = new QFilter("createdate", "<", endTime).or(new QFilter("id", "<",
				lastId == null ? Long.MAX_VALUE : Long.parseLong(String.valueOf(lastId))));
		QFilter[] timeFilter = {q1, q2, q3};
		DataSet dataSet = null;

		try {
			// Newest first with id as tiebreaker, so the last row read is the oldest, and rows
			// sharing one createdate are consumed in falling id order, which matches the lastid
			// filter.
			dataSet = QueryServiceHelper.queryDataSet("query_indataenddate", WF_MSG_RECEIVER, "id,messageId,createdate", timeFilter, "createdate desc,id desc", limitSize);

			if (dataSet.isEmpty()) {
				String firstDate = (String) require.get(FIRSTDATE);
				// Empty window but older data may still exist: move the window back to startTime
				try {
					Date parsedFirstDate = format.parse(firstDate);
					if (parsedFirstDate.before(startTime)) {
						require.put(LASTDATE, format.format(startTime));
						require.remove(LASTID);
						logger.info("RepairMsgReceiverContentSummaryExecutor--repairMsgReceiverData lastDate: " + format.format(startTime));
						return Boolean.FALSE;
					}
				} catch (ParseException e) {
					// An unparsable firstdate falls through to report the repair as finished.
					logger.info("repairMsgReceiverData first date is null:" + e.getMessage());
				}

				logger.info("RepairMsgReceiverContentSummaryExecutor--repairMsgReceiverData is finished");
				return Boolean.TRUE;
			}

			int tag = 0;
			// A set, so several receivers of one message cause a single message lookup.
			Set<Long> ids = new HashSet<>(limitSize);
			// Maps receiver id to message id for the current batch.
			Map<Long, Long> reveiverMap = new HashMap<>();
			for (Iterator<Row> iterator = dataSet.iterator();iterator.hasNext();) {
				Row row = iterator.next();
				Long messageId = row.getLong(MESSAGEID);
				Date createDate = row.getDate(CREATEDATE);
				reveiverMap.put(row.getLong("id"), messageId);
				ids.add(messageId);
				tag++;
				// Process in batches of SAVECOUNT rows, plus the final partial batch
				boolean isEnd = !iterator.hasNext();
				if (tag % SAVECOUNT == 0 || isEnd) {
					// A failure here reaches the outer catch before lastdate is updated.
					Map<Long, DynamicObject> msgMap = queryMsgData(ids);
					updateMsgReceiverData(msgMap, reveiverMap);
					reveiverMap.clear();
					msgMap.clear();
					ids.clear();
				}

				if (createDate != null && isEnd) {
					String thisDate = format.format(createDate);
					// Rows come newest first, so the last row holds the oldest time in the page
					// and becomes the next lastdate, its id the next lastid, so rows sharing that
					// time are read next round only if not read yet. A short page ending
					// exactly at the window end means nothing older is left in the window, so the
					// window jumps to startTime instead.
					if (thisDate.equals(format.format(endTime)) && tag < limitSize) {
						logger.info("RepairMsgReceiverContentSummaryExecutor thisDate :" + thisDate + " tag:"+tag);
						thisDate = format.format(startTime);
						require.remove(LASTID);
					} else {
						require.put(LASTID, String.valueOf(row.getLong("id")));
					}
					require.put(LASTDATE, thisDate);
				}
			}
		} catch (Exception e) {
			logger.info("RepairMsgReceiverContentSummaryExecutor--repairMsgReceiverData is error: " + WfUtils.getExceptionStacktrace(e));
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return Boolean.FALSE;
	}

	/**
	 * Receivers are judged per batch against the messages queryMsgData found.
	 */
	private void updateMsgReceiverData(Map<Long, DynamicObject> msgMap, Map<Long, Long> reveiverMap) {
		List<Long> updateReceiverIds = new ArrayList<>(1);
		List<Long> deleteReceiverIds = new ArrayList<>(1);
		if (reveiverMap == null || reveiverMap.isEmpty()) {
			return;
		}

		// Receivers whose message no longer exists are deleted, the rest are updated
		if (msgMap.isEmpty()) {
			deleteReceiverIds.addAll(reveiverMap.keySet());
		} else {
			Long msgId = null;
			for (Map.Entry<Long, Long> entry : reveiverMap.entrySet()) {
				msgId = entry.getValue();
				// msgMap holds only messages found in t_wf_message, so a missing key means the
				// receiver's message is gone.
				if (msgMap.get(msgId) == null) {
					deleteReceiverIds.add(entry.getKey());
				} else {
					updateReceiverIds.add(entry.getKey());
				}
			}
		}
		updateData(updateReceiverIds, deleteReceiverIds, msgMap);
	}

	/**
	 * Saves updated receivers first, then deletes the orphaned ones, and clears each list after
	 * use.
	 */
	private void updateData(List<Long> updateReceiverIds, List<Long> deleteReceiverIds, Map<Long, DynamicObject> msgMap) {
		try {
			// Copy content summary (plain text, truncated) and content url from the message
			if (updateReceiverIds != null && !updateReceiverIds.isEmpty()) {
				QFilter f1 = new QFilter("id", "in", updateReceiverIds);
				// Receivers are loaded again with just the fields read or written here.
				DynamicObject[] objects = BusinessDataServiceHelper.load(WF_MSG_RECEIVER, "id,messageid,content_summary,contenturl", new QFilter[]{f1});
				if (objects != null && objects.length > 0) {
					List<DynamicObject> msgReceiverList = new ArrayList<>();
					DynamicObject msgObj = null;
					for (DynamicObject msgReceiverObj : objects) {
						msgObj = msgMap.get(msgReceiverObj.getLong("messageid"));
						if (msgObj != null) {
							ILocaleString content = msgObj.getLocaleString("content");
							if (WfUtils.isNotEmpty(content)) {
								for (Map.Entry<String, String> entry : content.entrySet()) {
									// Jsoup reduces HTML to plain text. The message's locale
									// string is rewritten in place, so a second receiver of the
									// same message reads the already converted text.
									String val = Jsoup.parse(entry.getValue()).text();
									if (val != null && val.length() >= 255) {
										// Text of 255 characters or more becomes its first 251
										// plus "...", 254 in all; for example, 300 characters give
										// 251 + 3.
										val = val.substring(0, 251) + "...";
									}
									content.put(entry.getKey(), val);
								}
								msgReceiverObj.set("content_summary", content);
							}
							// contenturl is copied even when the message has no content.
							msgReceiverObj.set("contenturl", msgObj.get("contenturl"));
							msgReceiverList.add(msgReceiverObj);
						}
					}

					if (msgReceiverList != null && !msgReceiverList.isEmpty()) {
						SaveServiceHelper.save(msgReceiverList.toArray(new DynamicObject[0]));
						msgReceiverList.clear();
					}
				}
				updateReceiverIds.clear();
			}

			if (deleteReceiverIds != null && !deleteReceiverIds.isEmpty()) {
				QFilter[] q2 = {new QFilter("id", "in", deleteReceiverIds)};
				DeleteServiceHelper.delete(WF_MSG_RECEIVER, q2);
				deleteReceiverIds.clear();
			}
		}catch(Exception e){
			// Errors are logged and passed on, so the round keeps lastdate and reads these rows
			// again.
			logger.info("RepairMsgReceiverContentSummaryExecutor--updateData is error: " + WfUtils.getExceptionStacktrace(e));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads id and content URL of each message in ids with one parameterized IN query and wraps
	 * each in a new wf_msg_message object; ids not found are absent from the map. Errors are
	 * rethrown, so a failed query yields no map at all.
	 */
	private Map<Long, DynamicObject> queryMsgData(Set<Long> ids) {
		Map<Long, DynamicObject> msgMap = new HashMap<>();
		DataSet dataSet = null;

		try {
			String sql = "select fid,fcontenturl from t_wf_message where fid in (?) ;";
			// The single ? is widened to a placeholder list sized ids.size(), one per argument
			// bound from ids.toArray().
			sql = sql.replaceAll("\\?", WfUtils.getQuestionMarkList(ids.size()));
			dataSet = DB.queryDataSet("queryMsgData", DBRoute.workflow, sql, ids.toArray());
			if (dataSet == null) {
				return msgMap;
			}

			int tag = 0;
			Iterator<Row> iterator = dataSet.iterator();
			List<Object> messageIds = new ArrayList<>(SAVECOUNT);
			while (iterator.hasNext()) {
				tag++;
				Row row = iterator.next();
				Long messageId = row.getLong("fid");
				messageIds.add(messageId);

				DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject(WF_MSG_MESSAGE);
				msgObj.set("contenturl", row.get("fcontenturl"));
				msgObj.set("id", messageId);
				msgMap.put(messageId, msgObj);

				// Load the multilingual content in batches
				boolean isEnd = !iterator.hasNext();
				// The caller in this class passes at most SAVECOUNT ids, so this runs once, on the
				// last row.
				if (tag % SAVECOUNT == 0 || isEnd) {
					queryMultiMsgDataAndPackageData(messageIds, msgMap);
					messageIds.clear();
				}
			}
		} catch (Exception e) {
			logger.info("RepairMsgReceiverContentSummaryExecutor--queryMsgData is error : " + WfUtils.getExceptionStacktrace(e));
			throw new RuntimeException(e);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}

		return msgMap;
	}


	/**
	 * Groups the per-locale rows of each message into one locale string keyed by flocaleid, then
	 * sets it on every entry of msgMap; a message with no locale rows gets null content.
	 */
	private void queryMultiMsgDataAndPackageData(List<Object> messageIds, Map<Long, DynamicObject> msgMap) {
		if (WfUtils.isEmptyForMap(msgMap))
			return;

		DataSet dataSet = null;

		try {
			// The content is cut to a prefix in SQL, so only the start of a long message reaches
			// the summary.
			String sql = "select fid,flocaleid,substring(fcontent,0,256) fcontent from t_wf_message_l where fid in (?) ;";
			sql = sql.replaceAll("\\?", WfUtils.getQuestionMarkList(messageIds.size()));
			dataSet = DB.queryDataSet("queryMultiMsgDataAndPackageData", DBRoute.workflow, sql, messageIds.toArray());
			if (dataSet == null) {
				return;
			}

			Iterator<Row> iterator = dataSet.iterator();
			Map<Long, ILocaleString> contentMap = new HashMap<>();
			ILocaleString content;
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Long messageId = row.getLong("fid");
				String lang = row.getString("flocaleid");

				content = contentMap.get(messageId);
				if (WfUtils.isEmpty(content)) {
					content = new LocaleString();
				}
				content.put(lang, row.getString("fcontent"));
				contentMap.put(messageId, content);
			}

			if (WfUtils.isEmptyForMap(contentMap)) {
				return;
			}

			DynamicObject msgObj;
			for (Map.Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
				msgObj = entry.getValue();
				msgObj.set("content", contentMap.get(entry.getKey()));
			}
		} catch (Exception e) {
			logger.info("RepairMsgReceiverContentSummaryExecutor--queryMultiMsgDataAndPackageData is error : " + WfUtils.getExceptionStacktrace(e));
			throw new RuntimeException(e);
		} finally {
			if (dataSet != null) {
				dataSet.close();
			}
		}
	}

	/**
	 * Adds the negative day count to endTime, so the window start lies that many days earlier.
	 */
	private Date getStartTime(Date endTime, Map<String, Object> require) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(endTime);
		cal.add(Calendar.DATE, getLimitDays(require));
		return cal.getTime();
	}

	/**
	 * A limitDays entry of "3" gives -3; a missing, blank or non-integer entry keeps the default
	 * of -10.
	 */
	private int getLimitDays(Map<String, Object> require) {
		int limitDays = LIMITDAYS;
		if (require != null && StringUtils.isNotBlank(require.get("limitDays"))) {
			if (WfSupportUtil.isInteger((String) require.get("limitDays"))) {
				limitDays = Integer.parseInt((String) require.get("limitDays")) * -1;
			}
		}
		return limitDays;
	}

	/**
	 * Falls back to the current time on a missing key or on a parse error, which is only logged.
	 */
	private Date getTimeFromParm(Map<String, Object> require, String key) {
		Date time = WfUtils.now();
		if (require != null && StringUtils.isNotBlank(require.get(key))) {
			try {
				time = format.parse((String) require.get(key));
			} catch (Exception e) {
				logger.info("repairMsgReceiverData formate getTimeFromParm is error:" + WfUtils.getExceptionStacktrace(e));
			}
		}
		return time;
	}

}
