/*
 * Base for template cells that can search their ancestors by id. findAnyParent climbs from a
 * FamilyAbleCell through its base array, and from any other cell through getOnlyParent, until an
 * ancestor's id matches.
 */
package com.garrano.excel.bean;

import com.garrano.excel.util.StringUtil;

/**
 * TIER单元类有父母
 * 
 * 1、实际父母是当做自己的实际父母
 * 2、逻辑父母是在TIER数组中时（如果在），应当将实际父母抹掉，由数组做逻辑父母管理自己
 * 
 * 子, MULTI-LIST, LIST, CELL 都是模板单元,其中MULTI-LIST只针对LIST
 * 
 *
 */
public abstract class ChildAble implements MarkAble
{
	boolean finishInitPosi;
	
	public abstract String getId();
	
	public abstract Position getStartPosition();
	
	public ParentAble findAnyParent( String id )
	{
		// An empty id returns null at once; the climb also stops with null at an ancestor whose id
		// is null or that is neither a FamilyAbleCell nor a ChildAble.
		if( !StringUtil.isStrGood(id) ) return null;
		
		ParentAble p = null;
		if( this instanceof FamilyAbleCell ) {
			p = ((FamilyAbleCell)this).getBaseArray();
		} else {
			p = getOnlyParent();
		}

		while( p != null && p.getId() != null ) {
			if( id.equals(p.getId())) 
				return p;			

			if( p instanceof FamilyAbleCell ) {
				try {
					p = ((FamilyAbleCell)p).getBaseArray();
				} catch(Exception e){
					e.printStackTrace();
				}
			}else if ( p instanceof ChildAble ) {
				p = ((ChildAble)p).getOnlyParent();
			} else {
				return null;
			}
		}
		
		return null;
	}
	
	abstract public ParentAble getOnlyParent();
	
	public boolean isFinishInitPosi()
	{
		return finishInitPosi;
	}
	
	public void setFinishInitPosi(boolean finishInitPosi)
	{
		this.finishInitPosi = finishInitPosi;
	}
}
