/*
 * Adds, lists and deletes by row id the rows of app_action_entity.
 */
package com.tcs.perspectives.room;

import java.util.List;

public interface AppActionDao {

    List<AppActionEntity> getAll();

    Long insert(AppActionEntity appActionEntity);

    void deleteByRowId(int rowId);

}
