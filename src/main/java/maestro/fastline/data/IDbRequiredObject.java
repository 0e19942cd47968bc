/*
 * Lets an implementing object receive a FastlineSql instance through setDatabase.
 */
package maestro.fastline.data;

import maestro.fastline.data.sql.FastlineSql;

@SuppressWarnings("unused")
public interface IDbRequiredObject {

    void setDatabase(FastlineSql sql);

}
