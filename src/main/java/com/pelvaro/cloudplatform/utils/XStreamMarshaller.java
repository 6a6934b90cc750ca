/*
 * Extends Spring's XStream marshaller with its own XStream instance. Its mapper skips a member
 * reported as defined in Object when the alias map has no key of that name, logging a warning
 * instead. setAliases keeps that alias map for the check, so it has to run before any marshalling.
 */
package com.pelvaro.cloudplatform.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class XStreamMarshaller  extends org.springframework.oxm.xstream.XStreamMarshaller {

	private Logger logger = Logger.getLogger(XStreamMarshaller.class);
	
	private Map<String, ?> customAliases;

	private XStream xstream = new XStream() {
		protected MapperWrapper wrapMapper(MapperWrapper next) {
			return new MapperWrapper(next) {

				@Override
				public boolean shouldSerializeMember(@SuppressWarnings("rawtypes") Class definedIn, String fieldName) {
					Set<String> keySet = customAliases.keySet();
					
					if (definedIn == Object.class && !keySet.contains(fieldName)) {
					    logger.warn("####### Missing field mapping for" + fieldName  +" as it is probably new.");
						return false;
					} 

					return super.shouldSerializeMember(definedIn, fieldName);
				}
			};
		}
	};

	public XStream getXStream() {
		// The class loader is reset to this class's loader on every call, so XStream resolves
		// classes through it.
		xstream.setClassLoader(this.getClass().getClassLoader());
		return xstream;
	}


	@Override
	public void setAliases(Map<String, ?> aliases) throws ClassNotFoundException {
		this.customAliases = aliases;
		super.setAliases(aliases);
	}


}
