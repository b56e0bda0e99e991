/*
 * Reads a service's annotation class and URL, builds one Guice injector, then deploys the service
 * and registers it. startService finds slim and implementation modules in the annotation's package
 * and adds them to the framework modules and servletModule. The injector then supplies the web
 * container, the meta generator and the meta manager, in that order. Any failure surfaces as
 * CoreException.
 */
package org.nornevio.service;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Names;
import com.google.inject.servlet.ServletScopes;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.nornevio.configuration.guice.ConfigurationModule;
import org.nornevio.configuration.store.ConfigurationStore;
import org.nornevio.core.ClassPathAnalyser;
import org.nornevio.core.constant.CoreGuiceConstant;
import org.nornevio.core.deployment.JettyConfig;
import org.nornevio.core.deployment.ServiceConfiguration;
import org.nornevio.core.exception.CoreException;
import org.nornevio.core.service.ExecutionMode;
import org.nornevio.core.service.ServiceConfig;
import org.nornevio.core.service.meta.ServiceMeta;
import org.nornevio.logging.destination.DestinationLogger;
import org.nornevio.logging.destination.DestinationLoggerStore;
import org.nornevio.logging.impl.LoggerImpl;
import org.nornevio.logging.logger.Logger;
import org.nornevio.logging.logger.store.FileLogStoreImpl;
import org.nornevio.logging.logger.store.LogStore;
import org.nornevio.marshaller.guice.MarshallerModule;
import org.nornevio.service.client.ApiClient;
import org.nornevio.service.client.Client;
import org.nornevio.service.client.handler.ClientHandler;
import org.nornevio.service.client.handler.ClientHandlerProvider;
import org.nornevio.service.generator.ServiceMetaGenerator;
import org.nornevio.service.injection.BaseServletModule;
import org.nornevio.service.job.JobExecService;
import org.nornevio.service.job.JobExecServiceImpl;
import org.nornevio.service.job.pool.JobPool;
import org.nornevio.service.request.ServiceApiFilter;
import org.nornevio.service.store.RequestParameterStore;
import org.nornevio.service.store.RequestParameterStoreImpl;
import org.nornevio.slim.base.api.ServiceMetaManager;
import org.nornevio.web.common.server.WebAppContainer;
import org.nornevio.web.common.server.WebServer;
import org.nornevio.web.jetty.JettyWebServiceModule;

/**
 * Starts a service: one injector of the service's implementation modules, the slim modules of the
 * other services and the framework's modules; its webapp on Jetty, every request passing
 * ServiceApiFilter; and its meta, registered with the gateway that the profile's
 * ServiceConfiguration names.
 */
public class ServiceLauncher {

  /**
   * Starts the service of the given annotation class at the given URL, named after the annotation,
   * with the profile app-config.json of the working directory: ServiceLauncher &lt;annotation class&gt;
   * &lt;service URL&gt; [JOB].
   */
  public static void main(String[] args) throws Exception {
    // args[0] must be a fully qualified annotation class name, and its simple name becomes the
    // service name. args[1] is required, so fewer than two arguments throw
    // ArrayIndexOutOfBoundsException.
    ServiceConfig config = new ServiceConfig(Class.forName(args[0]).getSimpleName());
    config.setAnnotationClass(Class.forName(args[0]));
    config.setServiceUrl(args[1]);
    // A third argument must match an ExecutionMode constant exactly, such as JOB, or valueOf
    // throws IllegalArgumentException; without one the service runs in SERVICE mode.
    config.setExecutionMode(args.length > 2 ? ExecutionMode.valueOf(args[2]) : ExecutionMode.SERVICE);
    new ServiceLauncher().startService(config);
  }

  /**
   * Returns the started web server, which runs until it is disconnected.
   */
  @SuppressWarnings("unchecked")
  public WebServer<?> startService(ServiceConfig config) {
    try {
      // The configured class is treated as an annotation type: its package roots the classpath
      // scan, and its canonical name keys both module maps.
      Class<? extends Annotation> annotation = (Class<? extends Annotation>) config.getAnnotationClass();
      String refPackage = annotation.getPackage().getName();
      ClassPathAnalyser analyser = new ClassPathAnalyser(null, refPackage);
      // Made absolute so that getParent yields the directory even for a bare name such as
      // app-config.json.
      File profile = new File(config.getAppConfigPath()).getAbsoluteFile();
      // Guice merges all modules into one injector, so their order doesn't change the bindings,
      // but a key bound in two modules fails injector creation.
      List<Module> modules = new ArrayList<>();
      modules.add(new MarshallerModule());
      modules.add(new JettyWebServiceModule());
      modules.add(new ConfigurationModule(profile.getName(), profile.getParent(), null));
      modules.add(servletModule(config.getExecutionMode()));
      for (Map.Entry<String, Set<Class<? extends Module>>> slimModules : analyser.getSlimModuleAnnotatedTypeMap().entrySet()) {
        // The map is keyed by annotation canonical name; the entry for this service's own
        // annotation is skipped, so only other services' slim modules are installed.
        if (!slimModules.getKey().equals(annotation.getCanonicalName())) {
          for (Class<? extends Module> module : slimModules.getValue()) {
            // newInstance needs an accessible no-argument constructor; a failure here reaches the
            // generic catch and becomes a CoreException.
            modules.add(module.newInstance());
          }
        }
      }
      // A service with no implementation modules gets an empty set and starts with only the
      // framework and slim bindings.
      for (Class<? extends Module> module : analyser.getImplModuleAnnotatedTypeMap()
          .getOrDefault(annotation.getCanonicalName(), Collections.emptySet())) {
        modules.add(module.newInstance());
      }
      // Binding errors across all these modules fail here, before any webapp is deployed.
      Injector injector = Guice.createInjector(modules);

      // The webapp is deployed before its meta is generated and registered.
      WebServer<?> server = injector.getInstance(WebAppContainer.class).deployWebapp(config.port(), config.contextPath(),
          config.getWebappDirectory().toURI().toURL(), config.getServiceName(), new JettyConfig());
      ServiceMetaGenerator generator = injector.getInstance(ServiceMetaGenerator.class);
      // JOB mode builds the meta with generateJesMeta and any other mode with generateServiceMeta;
      // the two take refPackage and annotation in opposite order.
      ServiceMeta serviceMeta = config.getExecutionMode() == ExecutionMode.JOB
          ? generator.generateJesMeta(config.getServiceName(), config.getContextPath(), config.getServiceUrl(), refPackage, annotation)
          : generator.generateServiceMeta(config.getServiceName(), config.getContextPath(), config.getServiceUrl(), annotation, refPackage);
      injector.getInstance(ServiceMetaManager.class).registerServiceMeta(serviceMeta);
      return server;
    } catch (CoreException e) {
      throw e;
    } catch (Exception e) {
      // Every other failure, including checked ones from class loading, reflection and URL
      // conversion, is wrapped with the service name.
      throw new CoreException("Unable to start service " + config.getServiceName(), e);
    }
  }

  /**
   * Filters every request through ServiceApiFilter, and binds what the framework's classes inject.
   */
  private Module servletModule(final ExecutionMode mode) {
    return new BaseServletModule() {

      @Override
      public void configureModule() {
        // Guice servlet requires filters to be singletons; this one sees every path under the
        // context.
        bind(ServiceApiFilter.class).in(Singleton.class);
        filter("/*").through(ServiceApiFilter.class);
        // The named binding goes through CurrentDeploymentProvider, which returns whatever
        // ServiceConfiguration is bound under the Config annotation.
        bind(ServiceConfiguration.class).annotatedWith(Names.named(CoreGuiceConstant.CURRENT_DEPLOYMENT))
            .toProvider(CurrentDeploymentProvider.class);
        // One configuration store, one job pool and one logger store serve the whole injector.
        bind(ConfigurationStore.class).in(Singleton.class);
        bind(JobPool.class).in(Singleton.class);
        bind(DestinationLoggerStore.class).in(Singleton.class);
        bind(Logger.class).to(LoggerImpl.class);
        bind(LogStore.class).to(FileLogStoreImpl.class);
        // The handler is chosen per injection by the runtime class of Client; with ApiClient bound
        // as Client here, that is ApiClientHandler.
        bind(ClientHandler.class).toProvider(ClientHandlerProvider.class);
        bind(Client.class).to(ApiClient.class);
        // A new store is made for each HTTP request; it can be injected only while a request is
        // passing through the Guice filter.
        bind(RequestParameterStore.class).to(RequestParameterStoreImpl.class).in(ServletScopes.REQUEST);
        // Only JOB mode binds the job execution service; in SERVICE mode it is available only if
        // another module binds it.
        if (mode == ExecutionMode.JOB) {
          bind(JobExecService.class).to(JobExecServiceImpl.class);
        }
      }

      // Each DestinationLogger injection asks the singleton store, so the instance returned
      // depends on DestinationLoggerStore.get.
      @Provides
      @SuppressWarnings("rawtypes")
      DestinationLogger destinationLogger(DestinationLoggerStore store) {
        return store.get();
      }
    };
  }
}
