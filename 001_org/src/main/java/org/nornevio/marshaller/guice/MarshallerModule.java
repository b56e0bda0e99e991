/*
 * Guice module that binds the JSON, XML and YAML marshaller interfaces to Jackson-based classes,
 * and Marshaller to MarshallerImpl. No scope is set here, so each injection point gets a new
 * instance unless an implementation declares its own scope. For JacksonXmlMarshaller, that means a
 * new XmlMapper for each instance.
 */
package org.nornevio.marshaller.guice;

import org.nornevio.core.CoreModule;
import org.nornevio.marshaller.Marshaller;
import org.nornevio.marshaller.MarshallerImpl;
import org.nornevio.marshaller.json.JacksonJsonizer;
import org.nornevio.marshaller.json.Jsonizer;
import org.nornevio.marshaller.xml.JacksonXmlMarshaller;
import org.nornevio.marshaller.xml.XmlMarshaller;
import org.nornevio.marshaller.yaml.JacksonYamlMarshaller;
import org.nornevio.marshaller.yaml.YamlMarshaller;

public class MarshallerModule extends CoreModule {

  @Override
  public void configure() {
    bind(Jsonizer.class).to(JacksonJsonizer.class);
    bind(Marshaller.class).to(MarshallerImpl.class);
    bind(XmlMarshaller.class).to(JacksonXmlMarshaller.class);
    bind(YamlMarshaller.class).to(JacksonYamlMarshaller.class);
  }
}
