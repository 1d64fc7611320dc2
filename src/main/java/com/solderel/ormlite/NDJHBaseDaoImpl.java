/*
 * Extends OrmLite's BaseDaoImpl with shortcut queries and deletes built from parallel arrays of
 * column names and values. The array-based methods go through createStatementBuilder, which makes
 * a query, update or delete builder from a type code and chains eq conditions, then an optional in
 * and an optional between, all joined with and. The callers add ordering and limits afterwards.
 * The raw-SQL methods instead compile the given string on a connection from connectionSource and
 * map rows with the table's field types.
 */
package com.solderel.ormlite;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedStmt;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectIterator;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * @Description:AbstractDao 实现类
 */
public class NDJHBaseDaoImpl<T,ID> extends BaseDaoImpl<T,ID> implements NDJHBaseDao<T,ID>{

	/** 功能说明：
	 * 该类中的参数说明：
	 *	1.eqColName和eqColValue是相应的个数（这里，没有or等其他查询关键字）
	 *	2.inColName表name in(val1,val2...),
	 *	3.betweenColName表示变量 between val1 and val2；betweenColValue[0]为val1;betweenColValue[1]为val2;
	 *	4.ordreColName为排序字段名的集合，orderValue为排序顺序为true表示正序排列，false为倒序
	 *	6.ordreColName为order+变量名；betweenColName表示变量 between val1 and val2；betweenColValue[0]为val1;betweenColValue[1]为val2; 
	 *	8.返回默认的都是一个或者所有数据（方便使用）
	 *	
	 */
	
	/**
	 * 定义的三种Builder参数（查询，修改，删除）
	 */
	private static final int TYPE_QUERYBUILDER=1;
	/**
	 * These are the type codes for createStatementBuilder(int); any other value there yields a
	 * null builder.
	 */
	private static final int TYPE_UPDATEBUILDER=2;
	private static final int TYPE_DELETEBUILDER=3;
	
	/**
	 * createDao
	 */
	public  static Dao createDao(ConnectionSource connectionSource,
			Class clazz)throws SQLException{
		// Raw-typed wrapper over createBaseDao for callers that only hold a Class.
		return createBaseDao(connectionSource, clazz);
	}
	
	/**
	 * @param connectionSource
	 * @param dataClass
	 * @throws SQLException
	 */
	protected NDJHBaseDaoImpl(ConnectionSource connectionSource,
			Class<T> dataClass) throws SQLException {
		super(connectionSource, dataClass);
	}
	
	/**
	 * @param connectionSource
	 * @param tableConfig
	 * @throws SQLException
	 */
	protected NDJHBaseDaoImpl(ConnectionSource connectionSource,
			DatabaseTableConfig<T> tableConfig) throws SQLException {
		super(connectionSource, tableConfig);
	}

	/**
	 * @Description:createDao
	 * @param connectionSource
	 * @param clazz
	 * @return
	 * @throws SQLException
	 */
	public static <T, ID> NDJHBaseDao<T, ID> createBaseDao(ConnectionSource connectionSource, Class<T> clazz) throws SQLException {
			return new NDJHBaseDaoImpl<T, ID>(connectionSource, clazz) {
			};
	}

	@Override
	public List<T> queryAllData(String[] eqColName,Object[] eqColValue,String inColName,Object[] inColValue,
			String betweenColName,Object[] betweenColValue,String[] orderColName,Boolean[] orderValue,int maxRows)throws SQLException{
		// A null builder only comes from an unknown type code; here it is reported as a null
		// result rather than an exception.
		QueryBuilder<T,ID> builder=(QueryBuilder<T,ID>)createStatementBuilder(TYPE_QUERYBUILDER,eqColName,eqColValue,
				inColName,inColValue,betweenColName,betweenColValue);
		if(builder==null){
			return null;
		}else{
			if(orderColName!=null && orderValue!=null){
				// Once both order arrays are given they must match in count and be non-empty. For
				// example, {"date","id"} with {false,true} sorts by date descending, then by id
				// ascending. If either array is null, no ordering is added.
				if(orderColName.length==orderValue.length && orderColName.length>0){
					for(int j=0;j<orderColName.length;j++){
						builder.orderBy(orderColName[j], orderValue[j]);
					}
				}else{
					throw new SQLException(" order colName and colValue numbers is different");
				}
			}
			// A maxRows of 0 or less means no limit.
			if(maxRows>0){
				builder.limit(maxRows);
			}
			return super.query(builder.prepare());
		}
		
	}

	@Override
	public int deleteData(String[] eqColName, Object[] eqColValue,
			String inColName, Object[] inColValue, String betweenColName,
			Object[] betweenColValue) throws SQLException {
		DeleteBuilder<T,ID> builder=(DeleteBuilder<T,ID>)createStatementBuilder(TYPE_DELETEBUILDER,eqColName,eqColValue,
				inColName,inColValue,betweenColName,betweenColValue);
		// Unlike queryAllData, a missing builder here throws, since the caller expects a row
		// count.
		if(builder==null){
			throw new SQLException(" delete is failure");
		}else{
			return super.delete(builder.prepare());
		}
		
	}
	
	@Override
	public int deleteData(String sql) throws SQLException {
		// Deletes use the read-write connection. The statement is compiled with no argument types,
		// so sql must carry its values inline. The statement is closed and the connection released
		// in finally after runUpdate.
		DatabaseConnection connection=this.connectionSource.getReadWriteConnection();
		CompiledStatement statement=connection.compileStatement(sql,StatementBuilder.StatementType.DELETE, new FieldType[0], this.tableInfo.getFieldTypes());
		
		try {
			return statement.runUpdate();
			
		} finally {
			if(statement!=null){
				statement.close();
			}
			connectionSource.releaseConnection(connection);
		}
	}
	
	/**
	 *	调用该方法创建builder无需判断类型一个方法，根据类型创建,添加where语句应该都能判断
	 * @param type
	 * @return
	 * @throws SQLException 
	 */
	private StatementBuilder<T,ID> createStatementBuilder(int type,String[] eqColName,Object[] eqColValue,
			String inColName,Object[] inColValue,String betweenColName,Object[] betweenColValue) throws SQLException{
		// Conditions are added in a fixed order: the eq pairs, then in, then between. whereStarted
		// decides whether a condition opens the where clause or is and-ed onto it. For example, eq
		// {a,b}={1,2}, in c {3,4} and between d [5,9] build a=1 AND b=2 AND c IN (3,4) AND d
		// BETWEEN 5 AND 9.
		StatementBuilder<T,ID> buildNew=createStatementBuilder(type);
		if(buildNew==null){
			return null;
		}else{
			boolean whereStarted=false;
			Where<T,ID> whereBuilder=null;
			if(eqColName!=null&&eqColValue!=null){
				// Eq arrays that are mismatched, or empty while both are non-null, throw instead
				// of silently dropping conditions.
				if(eqColName.length==eqColValue.length && eqColName.length>0){
					whereBuilder=buildNew.where();
					whereStarted=true;
					for(int i=0;i<eqColName.length;i++){
						if(i>0){
							whereBuilder.and();
						}
						whereBuilder.eq(eqColName[i], eqColValue[i]);
					}
				}else{
					throw new SQLException(" where colName and colValue numbers is different");
				}
			}
			// An empty in-column name is treated like null and adds no condition.
			if(inColName!=null&&!"".equals(inColName)){
				if(whereStarted){
					whereBuilder.and();
				}else{
					whereStarted=true;
					whereBuilder=buildNew.where();
				}
				whereBuilder.in(inColName, inColValue);
			}
			if(betweenColName!=null){
				if(whereStarted){
					whereBuilder=whereBuilder.and();
				}else{
					whereBuilder=buildNew.where();
				}
				// betweenColValue must hold at least two elements: index 0 is the lower bound and
				// index 1 the upper.
				whereBuilder.between(betweenColName, betweenColValue[0], betweenColValue[1]);
			}
			return buildNew;
		}
		
	}
	
	/**
	 * Maps each type code to a fresh builder from BaseDaoImpl; unknown codes match no case and
	 * return null.
	 */
	private StatementBuilder<T,ID> createStatementBuilder(int type){
		StatementBuilder<T,ID> builder=null;
		switch (type) {
			case TYPE_QUERYBUILDER:
				builder=queryBuilder();
				break;
			case TYPE_DELETEBUILDER:
				builder=deleteBuilder();
				break;
			case TYPE_UPDATEBUILDER :
				builder=updateBuilder();
				break;
		}
		return builder;
	}

	@Override
	public List<T> queryAllData(String sql) throws SQLException {
		// The prepared statement from an empty query builder only gives SelectIterator a row
		// mapper for T. The rows themselves come from compiling sql, whose columns must be
		// mappable by the table's field types.
		PreparedStmt<T> stmt = this.queryBuilder().prepare();
		DatabaseConnection connection=this.connectionSource.getReadOnlyConnection();
		CompiledStatement statement=connection.compileStatement(sql,StatementBuilder.StatementType.SELECT, new FieldType[0], this.tableInfo.getFieldTypes());
		
		SelectIterator<T, ID> selectIterator=null;
		try {
			selectIterator = new SelectIterator<T, ID>(this.tableInfo.getDataClass(), this, stmt,
					this.connectionSource, connection, statement,sql);
			List<T> list=new ArrayList<T>();
			// Every row is read into memory before returning. The iterator, the statement and the
			// connection are closed in finally.
			while(selectIterator.hasNextThrow()){
				list.add(selectIterator.nextThrow());
			}
			return list;
			
		} finally {
			if(selectIterator!=null){
				selectIterator.close();
			}
			if(statement!=null){
				statement.close();
			}
			connectionSource.releaseConnection(connection);
		}
	}
	
	@Override
	public T queryData(String sql) throws SQLException {
		PreparedStmt<T> stmt = this.queryBuilder().prepare();
		DatabaseConnection connection=this.connectionSource.getReadOnlyConnection();
		// Same mapping approach as queryAllData, but only the first row is mapped; null when there is none.
		CompiledStatement statement=connection.compileStatement(sql,StatementBuilder.StatementType.SELECT, new FieldType[0], this.tableInfo.getFieldTypes());
		
		try {
			DatabaseResults results=statement.runQuery();
			 return results.next() ? stmt.mapRow(results) : null;
		} finally {
			if(statement!=null){
				statement.close();
			}
			connectionSource.releaseConnection(connection);
		}
	}

	@Override
	public T queryWhereEqData(String eqColName, Object eqColValue,
			String orderName, boolean orderType) throws SQLException {
		// A null or empty column name returns null without querying. orderType true sorts
		// ascending, and queryForFirst gives the first matching row or null.
		if(eqColName!=null&&!"".equals(eqColName)){
			QueryBuilder<T, ID> builder=queryBuilder();
			builder.where().eq(eqColName, eqColValue);
			if(orderName!=null){
				builder.orderBy(orderName, orderType);
			}
			return super.queryForFirst(builder.prepare());
		}
		return null;
	}
	
	@Override
	public T queryWhereEqData(String[] eqColName, Object[] eqColValue,
			String[] orderName, Boolean[] orderType) throws SQLException {
		if(eqColName!=null&&!"".equals(eqColName)){
			QueryBuilder<T, ID> builder=(QueryBuilder<T, ID>)createStatementBuilder(TYPE_QUERYBUILDER,eqColName,eqColValue,
			null,null,null,null);
			// Ordering goes through createQueryBuilder, so null order arrays skip it and
			// mismatched ones throw.
			createQueryBuilder(builder,orderName,orderType);
			return super.queryForFirst(builder.prepare());
		}
		return null;
	}

	@Override
	public List<T> queryAllWhereEqData(String eqColName, Object eqColValue,
			String orderName, boolean orderType) throws SQLException {
		// Applies the same checks as the single-row variant but returns every matching row.
		if(eqColName!=null&&!"".equals(eqColName)){
			QueryBuilder<T, ID> builder=queryBuilder();
			builder.where().eq(eqColName, eqColValue);
			if(orderName!=null){
				builder.orderBy(orderName, orderType);
			}
			return super.query(builder.prepare());
		}
		return null;
	}

	@Override
	public T queryOrderData(String[] colNames, Boolean[] colType)
			throws SQLException {
		QueryBuilder<T,ID> builder=queryBuilder();
		// With null arrays no ordering is added, and the first row the database returns is used.
		createQueryBuilder(builder, colNames, colType);
		return super.queryForFirst(builder.prepare());
	}
	
	@Override
	public List<T> queryAllOrderData(String[] colNames, Boolean[] colType)
			throws SQLException {
		QueryBuilder<T,ID> builder=queryBuilder();
		createQueryBuilder(builder, colNames, colType);
		return super.query(builder.prepare());
	}
	
	/**
	 * @Description:order by ... desc/asc builder创建
	 * @param builder
	 * @param orderColName 列名
	 * @param orderValue 降序或者升序标识
	 * @return
	 * @throws SQLException
	 */
	private QueryBuilder<T,ID> createQueryBuilder(QueryBuilder<T,ID> builder,String[] orderColName,Boolean[] orderValue)throws SQLException{
		if(orderColName!=null && orderValue!=null){
			if(orderColName.length==orderValue.length && orderColName.length>0){
				for(int j=0;j<orderColName.length;j++){
					builder.orderBy(orderColName[j], orderValue[j]);
				}
			}else{
				throw new SQLException(" order colName and colValue numbers is different");
			}
		}
		return builder;
	}

	@Override
	public List<T> queryWhereInData(String inColNames, Object[] inColValues)
			throws SQLException {
		QueryBuilder<T,ID> builder=queryBuilder();
		// inColValues is passed straight through as the IN list; queryAllData can combine it with
		// eq and between conditions.
		builder.where().in(inColNames, inColValues);
		
		return query(builder.prepare());
	}

	@Override
	public T queryWhereBetweenData(String betweenColName, Object[] betweenColValue)
			throws SQLException {
		QueryBuilder<T,ID> builder=queryBuilder();
		// Needs at least two bounds in betweenColValue, and returns only the first matching row or
		// null.
		builder.where().between(betweenColName, betweenColValue[0], betweenColValue[1]);
		return queryForFirst(builder.prepare());
	}

	

}
