/*
 * Reads Hibernate metadata for a named entity's property. When the property is an association, it
 * returns the first key column of the joinable on the other side. A null parent or a
 * non-association property yields null.
 */
package com.af.path;

import org.hibernate.SessionFactory;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.Joinable;
import org.hibernate.type.AssociationType;
import org.hibernate.type.Type;

public class HibernateHelp {
	
	/**  取得类某个字段关联对象的第一个键列名；非关联字段取值一定为空 */ 
	public static String getAssociatedField(String parent,String name,SessionFactory factory){
		if(parent==null){
			return null;
		}
		ClassMetadata cm = factory.getClassMetadata(parent);
		
		Type type = cm.getPropertyType(name);
		if(!(type instanceof AssociationType)){
			return null;
		} 
		AssociationType associationType = (AssociationType) type;
		// getAssociatedJoinable needs a SessionFactoryImplementor, so the factory must be one.
		SessionFactoryImplementor sf = (SessionFactoryImplementor)factory ;
		Joinable join = associationType.getAssociatedJoinable(sf);
		return join.getKeyColumnNames()[0];
	}

}
