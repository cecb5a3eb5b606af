/*
 * Reaches the archive service through DispatchServiceHelper.invokeBizService with the names bos,
 * archive and IArchiveService. It casts each untyped answer to a list without checking its element
 * type. getAllDatabaseZones takes no argument, and getArchiveResult sends the schedule id list as
 * its only argument.
 */
package kd.bos.message.archive.service;

import java.util.List;

import kd.bos.archive.api.dto.ArchiveDatabase;
import kd.bos.archive.api.dto.ScheduleResultInfo;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * The calls into the archive service.
 */
public class ArchiveApiService {

    @SuppressWarnings("unchecked")
    public List<ArchiveDatabase> getAllDatabaseZones() {
        return (List<ArchiveDatabase>) DispatchServiceHelper.invokeBizService("bos", "archive", "IArchiveService",
            "getAllDatabaseZones");
    }

    @SuppressWarnings("unchecked")
    public List<ScheduleResultInfo> getArchiveResult(List<Long> scheduleIds) {
        return (List<ScheduleResultInfo>) DispatchServiceHelper.invokeBizService("bos", "archive", "IArchiveService",
            "getArchiveResult", scheduleIds);
    }
}
