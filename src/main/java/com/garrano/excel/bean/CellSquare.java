/*
 * A template area that holds child visible cells by id, in the order they were added. Adding a
 * child makes this square its parent and, when the square sits directly on a Sheet, also registers
 * the child with that sheet through addMarkAbleMap. getAllCells flattens each child's own cell
 * list, and clone rebuilds the child map from cloned children so a copy holds children of its own.
 */
package com.garrano.excel.bean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 区域单元，在模板上指定了位置，是位置上可扩展Top-level模板
 * 
 *
 */
public class CellSquare extends AreaCells implements ParentAble, Cloneable
{
	LinkedHashMap childMap;

	/**
	 * A square reports zero size in both directions.
	 */
	int xSize() { return 0; };
	int ySize() { return 0; }

	public ChildAble getOneChild(String id)
	{
		return getChild(id);
	}

	public VisibleCells getChild(String childId)
	{
		if(childMap != null ) {
			return (VisibleCells)childMap.get( childId );
		}
		return null;
	}
	
	/**
	 * 具体重要实际的位置结构
	 * @param cells
	 */
	public void addVisibleCell(VisibleCells cells)
	{
		if( childMap == null ) {
			childMap = new LinkedHashMap();
		}
		
		// A child whose id is already present is ignored; the first one stays.
		if( childMap.containsKey(cells.getId())) {
			return;
		}
		
		childMap.put(cells.getId(), cells);
		cells.setParent(this);
		
		if( this.getParent() != null && this.getParent() instanceof Sheet ) {
			((Sheet)this.getParent()).addMarkAbleMap( cells );
		}
	}
	
	public void dropVisibleCell(VisibleCells cells)
	{
		if( childMap == null ) {
			return;
		}
		
		// The child's parent is cleared before it leaves the map; a child not in the map is left
		// untouched.
		if( childMap.containsKey(cells.getId()) ) {
			// 这个清空，就算在别的数组里也不要了
			cells.setParent(null);
			
			childMap.remove(cells.getId());
		} 
	}

	/**
	 * Returns a new list of the children, in the order they were added.
	 */
	public List getVisibleCells()
	{
		List subs = new ArrayList();
		
		if( childMap == null || childMap.isEmpty() ) return subs;
		
		Iterator it = childMap.entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry entry = (Map.Entry) it.next();
			subs.add(entry.getValue());
		}
		
		return subs;
	}
	
	@Override
	public List getAllCells()
	{
		List cells = new ArrayList();
		
		if( childMap == null || childMap.isEmpty() ) return cells;
		
		Iterator it = childMap.entrySet().iterator();
		while( it.hasNext() ) {
			Map.Entry entry = (Map.Entry) it.next();
			VisibleCells vc = (VisibleCells)entry.getValue();
			// Each child adds its own flattened cells, so a nested array contributes all of its
			// cells in sequence.
			cells.addAll(vc.getAllCells());
		}
		
		return cells;
	}


	public void clearChildMap()
	{
		if( childMap != null ) {
			childMap = null;
		}
	}
	
	@Override
	public Object clone()
	{
		try
		{
			// The shallow copy still points at the original's childMap, so its children are read
			// before clearChildMap drops that shared reference.
			CellSquare newSquare = (CellSquare) super.clone();

			// 由于从原对象克隆的原对象的map的引用给了新对象，新对象的map需要重新new
			List list = newSquare.getVisibleCells();

			// 清掉子map
			newSquare.clearChildMap();

			// 克隆所有的子单元，增加过程会自动在新的Map里形成新的结构
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				VisibleCells vc = (VisibleCells) it.next();
				// Re-adding through addVisibleCell makes the new square the parent of each cloned
				// child and registers it with a Sheet parent.
				newSquare.addVisibleCell((VisibleCells) vc.clone());
			}
			return newSquare;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// When cloning fails, the stack trace is printed and an empty CellSquare is returned
		// instead of throwing.
		return new CellSquare();
	}

}
