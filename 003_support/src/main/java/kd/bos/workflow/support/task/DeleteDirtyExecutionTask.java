/*
 * Deletes leftover t_wf_execution rows that belong to process instances which have already ended.
 * Candidate instances come either from the procDefIds parameter, paged by a cursor kept per
 * account in the distributed cache, or directly from the procInstanceIds parameter. Only finished
 * instances, those with endTime set, are kept. Instances that still have an execution row with
 * their own id are then dropped, and the remaining instances' executions with scope '0' are
 * collected and deleted in batches of 500. Each stage returns early when it leaves nothing to
 * process.
 */
package kd.bos.workflow.support.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.workflow.engine.WfDBUtils;
import kd.bos.workflow.engine.WfUtils;

/**
 * 删除已结束的流程实例在t_wf_execution表中残留的主干数据。
 */
public class DeleteDirtyExecutionTask extends AbstractTask {

	private Log log = LogFactory.getLog(this.getClass());

	private final static String DELETECOUNT = "count";
	private final static String PROCDEFIDS = "procDefIds";
	private final static String PROCINSTANCEIDS = "procInstanceIds";

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		// 每次处理流程实例数
		int count = getEveryDeleteData(map);
		// 可删除的流程模板id
		String procdefs = getDeleteProcdefs(map);
		// 可删除的流程实例id
		String procInstanceIds = getDeleteProcInstanceIds(map);
		// With both id lists empty there is nothing to scope the query, so the run does nothing.
		// When both are given, procDefIds takes precedence.
		if (WfUtils.isEmpty(procdefs) && WfUtils.isEmpty(procInstanceIds)) {
			log.info("procdefs & procInstanceIds is empty.");
			return;
		}
		// 已结束的流程实例id
		Set<Long> finishedProcInstIds = findFinishedProcInstIds(procdefs, procInstanceIds, count);
		if (WfUtils.isEmptyForCollection(finishedProcInstIds)) {
			log.info("finishedProcInstIds is empty.");
			return;
		}
		// 过滤掉仍存在根执行记录的流程实例
		filterFinishedProcInstIds(finishedProcInstIds);
		if (WfUtils.isEmptyForCollection(finishedProcInstIds)) {
			log.info("after filter,finishedProcInstIds is empty.");
			return;
		}
		// 查询要删除的主干
		List<Object> dirtyExecutions = findDirtyExecutions(finishedProcInstIds);
		if (WfUtils.isEmptyForCollection(dirtyExecutions)) {
			log.info("dirtyExecutions is empty.");
			return;
		}
		// 删除主干
		WfDBUtils.executeBatchDeleteByIn("delete from t_wf_execution where fid in (?);", dirtyExecutions, 500, false);
	}

	/**
	 * 过滤掉在wf_execution中仍存在根执行记录的流程实例
	 */
	private void filterFinishedProcInstIds(Set<Long> finishedProcInstIds) {
		// An execution whose id equals a process instance id shows that the instance still has a
		// root execution, so that instance is removed from the set and left alone.
		QFilter[] qs = new QFilter[] { new QFilter("id", "in", finishedProcInstIds) };
		try (DataSet ds = ORM.create().queryDataSet("wf.ops.filterFinishedProcInstIds", "wf_execution", "id", qs,
				null);) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				Long id = row.getLong("id");
				finishedProcInstIds.remove(id);
			}
		}

		log.info(String.format("after filter  ret:%s", WfUtils.listToString(finishedProcInstIds, ",")));
	}

	/**
	 * 查询要删除的主干
	 */
	private List<Object> findDirtyExecutions(Set<Long> finishedProcInstIds) {
		List<Object> ret = new ArrayList<>();
		// Only executions with scope '0' under the remaining instances are collected for deletion;
		// executions with other scopes are kept.
		QFilter[] qs = new QFilter[] { new QFilter("processInstanceId", "in", finishedProcInstIds),
				new QFilter("scope", "=", '0') };
		try (DataSet ds = ORM.create().queryDataSet("wf.ops.findDirtyExecutions", "wf_execution", "id", qs, null);) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				Long id = row.getLong("id");
				ret.add(id);
			}
		}

		log.info(String.format(" delete excution ids:%s", WfUtils.listToString(ret, ",")));
		return ret;
	}

	/**
	 * 按流程模板或流程实例id查询已结束的流程实例id
	 */
	private Set<Long> findFinishedProcInstIds(String procdefs, String procInstanceIds, int count) {
		Set<Long> ret = new HashSet<>();
		QFilter[] qs = null;
		long lastId = getLastProcInstId();
		if (WfUtils.isNotEmpty(procdefs)) {
			Collection<Long> ids = WfUtils.stringToCollection(procdefs, ",");
			// Uses >= rather than >, so the last id of the previous page is read again. The page
			// is capped at count rows in id order.
			qs = new QFilter[] { new QFilter("id", ">=", lastId),
					new QFilter("processDefinitionId", "in", ids), new QFilter("endTime", "is not null", null) };
		} else if (WfUtils.isNotEmpty(procInstanceIds)) {
			Collection<Long> ids = WfUtils.stringToCollection(procInstanceIds, ",");
			// The explicit-id branch ignores the cursor, but count still caps the result, so ids
			// beyond count are not returned by this run.
			qs = new QFilter[] { new QFilter("id", "in", ids), new QFilter("endTime", "is not null", null) };
		}
		if (qs == null) {
			return ret;
		}
		try (DataSet ds = ORM.create().queryDataSet("wf.ops.findFinishedProcInstIds", "wf_hiprocinst", "id", qs, "id",
				count);) {
			while (ds != null && ds.hasNext()) {
				Row row = ds.next();
				Long id = row.getLong("id");
				ret.add(id);
				// After the loop lastId holds the highest id read; with no rows it keeps the
				// cached value. Example: cursor 100, count 3 and rows 100, 105, 120 give a new
				// cursor of 120.
				lastId = id;
			}
		}
		if (WfUtils.isNotEmpty(lastId) && WfUtils.isNotEmpty(procdefs)) {
			// Only the procDefIds branch, which reads the cursor, writes it.
			putLastProcInstId(lastId);
		}
		log.info(String.format("lastid:%s  ret:%s", lastId, WfUtils.listToString(ret, ",")));
		return ret;
	}

	/**
	 * Returns 0 when the cache is unavailable or holds no value, which restarts the procDefIds
	 * scan from the lowest instance id.
	 */
	private long getLastProcInstId() {
		DistributeSessionlessCache disCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
		// The key is prefixed with the account id, so each account keeps its own cursor;
		// putLastProcInstId builds the same key to write it.
		String key = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "wf",
				"deleteDirtyExecutionLastProcId");
		if (disCache != null) {
			String val = (String) disCache.get(key);
			if (val == null) {
				return 0L;
			} else {
				return Long.parseLong(val);
			}
		}
		return 0L;

	}

	private void putLastProcInstId(Long id) {
		DistributeSessionlessCache disCache = CacheFactory.getCommonCacheFactory()
				.getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
		if (disCache != null) {
			String key = String.format("%s.%s.%s", CacheKeyUtil.getAcctId(), "wf",
					"deleteDirtyExecutionLastProcId");
			disCache.put(key, String.valueOf(id));
		}
	}

	private String getDeleteProcInstanceIds(Map<String, Object> map) {
		if (WfUtils.isNotEmptyForMap(map)) {
			try {
				if (!map.containsKey(PROCINSTANCEIDS)) {
					return null;
				}
				// String.valueOf accepts any value type and turns it into text, which the caller
				// splits on commas.
				return String.valueOf(map.get(PROCINSTANCEIDS));
			} catch (Exception e) {
				log.error("error count.");
				return null;
			}
		}
		return null;
	}

	private String getDeleteProcdefs(Map<String, Object> map) {
		if (WfUtils.isNotEmptyForMap(map)) {
			try {
				if (!map.containsKey(PROCDEFIDS)) {
					return null;
				}
				return String.valueOf(map.get(PROCDEFIDS));
			} catch (Exception e) {
				log.error("error count.");
				return null;
			}
		}
		return null;
	}

	/**
	 * Rows per run is 1000 when the map is empty, when the count key is missing, or when its value
	 * does not parse as an int, for example "abc".
	 */
	private int getEveryDeleteData(Map<String, Object> map) {
		if (WfUtils.isNotEmptyForMap(map)) {
			try {
				if (!map.containsKey(DELETECOUNT)) {
					return 1000;
				}
				return Integer.parseInt(String.valueOf(map.get(DELETECOUNT)));
			} catch (Exception e) {
				log.error("error count.");
				return 1000;
			}
		}
		return 1000;
	}
}
