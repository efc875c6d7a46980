package com.tcs.perspectives.room;

import java.util.List;

public interface AemDetailsDao {

    List<AemDetailsEntity> getAll();

     /**
      * Returns null when no row has this articleId.
      */
     AemDetailsEntity findByArticleId(String articleId);

     void updateDetails(String articleId, String updatedTime, String aemResponse );

     void updateAemResponse(String articleId, String aemResponse );

     /**
      * Aborts when the articleId already exists.
      */
     Long insert(AemDetailsEntity aemDetailsEntity);

     void deleteByArticleId(String articleId);

}
