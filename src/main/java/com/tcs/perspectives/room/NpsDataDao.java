/*
 * Declares the operations the database hands out through npsDataDao(). Each returns a plain value
 * or nothing, so callers receive no cursor or entity objects.
 */
package com.tcs.perspectives.room;

public interface NpsDataDao {

    void setTimeSpent(boolean isSpent);

    boolean isTimeSpent();

    int getTotalCount();

    int getRowCount();

    void markScreenVisited(String screenName);

    void incrementNotNowCount();

    void insertTimeSpent(boolean timeSpent);

    void insertDefaultScreens();

    int getVisitCount();

    void saveScreenStatus(String screenName, String visitedStatus);

    void resetNpsData();

}
