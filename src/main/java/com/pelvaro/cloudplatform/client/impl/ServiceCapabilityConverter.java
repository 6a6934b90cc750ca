/*
 * Builds a Service from an XStream element stream: unmarshal walks the children of a service
 * element, copies name and id, and turns each capability and provider child into an entry appended
 * to the Service's lists. canConvert restricts the converter to the exact Service class.
 */
package com.pelvaro.cloudplatform.client.impl;

import com.pelvaro.cloudplatform.model.Service;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.ArrayList;

public class ServiceCapabilityConverter implements Converter {

	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {

	}

	@SuppressWarnings("unchecked")
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		Service service = new Service();
		// Both lists start empty so the adds below always have a target, and a service with no
		// capability or provider children returns empty lists rather than null.
		service.setCapabilities(new ArrayList<Service.Capability>());
		service.setProviders(new ArrayList<Service.Provider>());

		reader.getAttribute("service");
		if ("service".equals(reader.getNodeName())) {
			// Each child is entered with moveDown and left with moveUp, and unknown element names
			// are skipped but still closed, so the reader ends back on the service element.
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				String nodeName = reader.getNodeName();
				if ("name".equals(nodeName)) {
					service.setName(reader.getValue());
				} else if ("id".equals(nodeName)) {
					service.setId(reader.getValue());
				} else if ("capability".equals(nodeName)) {
					// Capability is an inner class, so it needs an enclosing instance; a fresh
					// Service is used for that, not the one being filled.
					Service.Capability capability = (new Service()).new Capability();
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						String name = reader.getNodeName();
						if ("name".equals(name)) {
							capability.setName(reader.getValue());
						} else if ("value".equals(name)) {
							capability.setValue(reader.getValue());
						}
						reader.moveUp();
					}
					service.getCapabilities().add(capability);
				} else if ("provider".equals(nodeName)) {
					Service.Provider provider = (new Service()).new Provider();
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						String name = reader.getNodeName();
						if ("name".equals(name)) {
							provider.setName(reader.getValue());
						}
						reader.moveUp();
					}
					service.getProviders().add(provider);
				}
				reader.moveUp();
			}
		}
		return service;
	}

	@SuppressWarnings("unchecked")
	public boolean canConvert(Class type) {
		if (type.equals(Service.class)) {
			return true;
		} else {
			return false;
		}
	}

}
