/*
 * Orders ConsumeMessageBean objects by ascending timestamp. It is a raw Comparator, so other types
 * throw ClassCastException and a null timestamp throws NullPointerException.
 */
package Common;

import Bean.ConsumeMessageBean;

import java.util.Comparator;

public class ComparatorMessage implements Comparator{
	public int compare(Object o1, Object o2) {  
	    ConsumeMessageBean t1 = (ConsumeMessageBean) o1;  
	    ConsumeMessageBean t2 = (ConsumeMessageBean) o2;  
	    return t1.getTimestamp().compareTo(t2.getTimestamp());  
	}  
}
