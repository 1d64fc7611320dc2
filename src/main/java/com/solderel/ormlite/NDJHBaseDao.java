package com.solderel.ormlite;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

/**
 * @Description:封装OrmLite功能方式
 */
public interface NDJHBaseDao<T,ID> extends Dao<T,ID>{
	/**
	 * @Description:
	 *			根据参数查找所有（注意colName和colValue的个数要相同，其他字段也只支持一个）
	 * @param eqColName
	 * @param eqColValue
	 * @param inColName
	 * @param inColValue
	 * @param betweenColName
	 * @param betweenColValue
	 * @param orderColName  order表字段名		//可为null
	 * @param orderValue    order顺序排列值		//可为null
	 * @param maxRows       最大行数，不用则为0
	 * @Return        
	 * @throws SQLException
	 */
	List<T> queryAllData(String[] eqColName,Object[] eqColValue,String inColName,Object[] inColValue,
			String betweenColName,Object[] betweenColValue,String[] orderColName,Boolean[] orderValue,int maxRows)throws SQLException;
	
	/**
	 * @Description:根据参数删除所有（注意colName和colValue的个数要相同）
	 * @param eqColName
	 * @param eqColValue
	 * @param inColName
	 * @param inColValue
	 * @param betweenColName
	 * @param betweenColValue
	 * @return
	 * @throws SQLException
	 */
	int deleteData(String[] eqColName,Object[] eqColValue,String inColName,Object[] inColValue,
			String betweenColName,Object[] betweenColValue)throws SQLException;
	
	/**
	 * @Description:删除数据（直接编写sql语句）
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	int deleteData(String sql)throws SQLException;
	
	/**
	 * @Description:根据单个参数等于查找单个数据，orderName不为null时排序
	 * @param eqColName
	 * @param eqColValue
	 * @param orderName
	 * @param orderType
	 * @return
	 * @throws SQLException
	 */
	T queryWhereEqData(String eqColName,Object eqColValue,String orderName,boolean orderType)throws SQLException;
	
	/**
	 * @Description:根据参数查找单个数据，多个参数等于（注意colName和colValue的个数要相同）
	 * @param eqColName
	 * @param eqColValue
	 * @param orderName
	 * @param orderType
	 * @return
	 * @throws SQLException
	 */
	T queryWhereEqData(String[] eqColName,Object[] eqColValue,String[] orderName,Boolean[] orderType)throws SQLException;
	
	/**
	 * @Description:根据参数查找所有，单个参数等于，orderName不为null时排序
	 * @param eqColName
	 * @param eqColValue
	 * @param orderName
	 * @param orderType
	 * @return
	 * @throws SQLException
	 */
	List<T> queryAllWhereEqData(String eqColName,Object eqColValue,String orderName,boolean orderType)throws SQLException;
	
	/**
	 * @Description:order by ... 个数单个查找（order by var1,var2...）
	 * @param colNames
	 * @param colType （个数与列名相同，true为升序，false为降序）
	 * @return
	 * @throws SQLException
	 */
	T queryOrderData(String[] colNames, Boolean[] colType)throws SQLException;
	
	/**
	 * @Description:order by ... 个数查找所有（order by var1,var2...）
	 * @param colNames
	 * @param colType （个数与列名相同，true为升序，false为降序）
	 * @return
	 * @throws SQLException
	 */
	List<T> queryAllOrderData(String[] colNames, Boolean[] colType)throws SQLException;
	
	/**
	 * @Description：根据where val in (val1,val2,...)查找所有
	 * @param colName	字段名
	 * @param colValues	值集合
	 * @return
	 * @throws SQLException
	 */
	List<T> queryWhereInData(String colName,Object[] colValues)throws SQLException;
	
	/**
	 * @Description：根据where val between [val1,val2]查找某个数据
	 * @param colName	字段名
	 * @param colValues	值集合 ,长度为2
	 * @return
	 * @throws SQLException
	 */
	T queryWhereBetweenData(String colName,Object[] colValues)throws SQLException;
	
	/**查找所有数据
	 * @param sql
	 * @Return
	 * @throws SQLException
	 */
	List<T> queryAllData(String sql)throws SQLException;
	
	/**查找单条数据
	 * @param sql
	 * @Return          
	 * @throws SQLException
	 */
	T queryData(String sql)throws SQLException;
	
	
	
	
	
	
}
