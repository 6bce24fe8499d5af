/*
 * Runs the child SubQuery objects of a root query and merges their rows into one JSON array. Each
 * child is prepared with procArragateSub and removeNullSelect, split, and every piece is executed;
 * the first piece's rows become the base and later ones are folded in by combine, with each piece
 * registered on the delegate.
 */
package com.af.path;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.json.JSONArray;

public class RootSubQuery extends SubQuery{
	public RootSubQuery(Delegate delegate) {
		super(delegate);
	}

	public JSONArray run(Session session){
		List<Map<String,Object>> result=null;
		for(SubQuery sub:children){
			sub.procArragateSub();
			sub.removeNullSelect();
			List<SubQuery> subs=sub.split();
			for(SubQuery child:subs){
				List<Map<String, Object>> list=child.execute();
				if(result==null)
					result= list;
				else combine(result, list, child);
				delegate.putQuery(child);
			}
		}
		return SqlHelper.ToJSONArray(result);
	}
	/**
	 * Rows are paired by index, so list needs at least as many rows as result or next() throws
	 * NoSuchElementException. For each non-SumSubQuery child, a missing entity key is copied from
	 * the list row; an existing one holds nested row lists, merged recursively with that child.
	 */
	private static void combine(List<Map<String,Object>> result,List<Map<String,Object>> list,SubQuery listSub) {
		Iterator<Map<String,Object>> resultIterator=result.iterator();
		Iterator<Map<String,Object>> listIterator=list.iterator();
		while(resultIterator.hasNext()){
			Map<String,Object> resultObj=resultIterator.next();
			Map<String,Object> listObj=listIterator.next();
			for(SubQuery sub:listSub.children){
				if(sub instanceof SumSubQuery) continue;
				if(!resultObj.containsKey(sub.entity)){
					resultObj.put(sub.entity, listObj.get(sub.entity));
				}else{
					combine((List<Map<String,Object>>)resultObj.get(sub.entity),(List<Map<String,Object>>)listObj.get(sub.entity),sub);
				}
			}
		}
	}
}
