/*
 * A CDI portable extension that registers a dependent-scoped bean for WorkerInterface once bean
 * discovery ends, and offers a static lookup for default beans. Instances of that bean come from
 * the static WorkerFactory.getInstance, called reflectively, and the container then injects them
 * and runs their post-construct callbacks. getService uses a BeanManager found through JNDI and
 * cached in a static field, then resolves the @Default bean of the requested type. The bean only
 * exists after the container has fired AfterBeanDiscovery, so getService cannot find it before
 * then. The observers for managed and session beans only log each bean class.
 */
package com.test.cdi.ext;

import com.test.worker.WorkerFactory;
import com.test.worker.WorkerInterface;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.event.Observes;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.Default;
import javax.enterprise.inject.spi.AfterBeanDiscovery;
import javax.enterprise.inject.spi.AnnotatedType;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.Extension;
import javax.enterprise.inject.spi.InjectionTarget;
import javax.enterprise.inject.spi.ProcessManagedBean;
import javax.enterprise.inject.spi.ProcessSessionBean;
import javax.enterprise.util.AnnotationLiteral;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceBeanCreator implements Extension {

	/**
	 * Shared by every caller of getBeanManager. It stays null after a failed lookup, so the next
	 * call tries the lookup again.
	 */
	private static BeanManager beanManager;

	public static <T> T getService(Class<T> serviceInterface) {
		System.out.println("Retrieving default implementation of " + serviceInterface);
		BeanManager beanManager = getBeanManager();
		// For WorkerInterface, this resolves to the bean added in registerServiceBean, because
		// that bean declares the Default qualifier.
		Bean<T> bean = (Bean<T>) beanManager.resolve(beanManager.getBeans(serviceInterface,
				new Annotation[] { new AnnotationLiteral<Default>() {} }));
		// Because that bean's scope is Dependent, each call goes through create and returns a new
		// instance.
		return beanManager.getContext(bean.getScope()).get(bean, beanManager.createCreationalContext(bean));
	}

	<T> void catchServiceBeanInPmb(@Observes ProcessManagedBean<T> event) {
		System.out.println("PMB called for " + ((AnnotatedType) event.getAnnotated()).getJavaClass());
	}

	<T> void catchServiceBeanInPsb(@Observes ProcessSessionBean<T> event) {
		System.out.println("PSB called for " + ((AnnotatedType) event.getAnnotated()).getJavaClass());
	}

	void registerServiceBean(@Observes AfterBeanDiscovery event, final BeanManager beanManager) {
		System.out.println("ABD adding WorkerImpl as the default implementation of WorkerInterface");
		event.addBean(new Bean() {
			// Obtains the instance from WorkerFactory and runs injection and post-construct on it
			public Object create(CreationalContext ctx) {
				Object instance = null;
				try {
					// Passing null as the target calls the static factory method. If reflection
					// fails, instance stays null and null is returned.
					instance = WorkerFactory.class.getMethod("getInstance").invoke(null);
					// The injection target is built from the runtime class of the factory's
					// product rather than from WorkerInterface, so that class's own injection
					// points are filled.
					AnnotatedType annotatedType = beanManager.createAnnotatedType(instance.getClass());
					InjectionTarget injectionTarget = beanManager.createInjectionTarget(annotatedType);
					injectionTarget.inject(instance, ctx);
					injectionTarget.postConstruct(instance);
				} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
						| InvocationTargetException e) {
					System.out.println("Error creating service using factory " + WorkerFactory.class.getSimpleName());
					e.printStackTrace();
				}
				return instance;
			}

			// Undoes create in reverse order: preDestroy callbacks, then dispose, then release of
			// any dependents held by ctx.
			public void destroy(Object instance, CreationalContext ctx) {
				AnnotatedType annotatedType = beanManager.createAnnotatedType(instance.getClass());
				InjectionTarget injectionTarget = beanManager.createInjectionTarget(annotatedType);
				injectionTarget.preDestroy(instance);
				injectionTarget.dispose(instance);
				ctx.release();
			}

			public Class getBeanClass() {
				return WorkerInterface.class;
			}

			// Returns no injection points, because injection happens by hand inside create.
			public Set getInjectionPoints() {
				return new HashSet();
			}

			public String getName() {
				return null;
			}

			public Set getQualifiers() {
				Set<Annotation> qualifiers = new HashSet<>();
				qualifiers.add(new AnnotationLiteral<Default>() {});
				qualifiers.add(new AnnotationLiteral<Any>() {});
				return qualifiers;
			}

			@Override
			public Class getScope() {
				return Dependent.class;
			}

			public Set getStereotypes() {
				return Collections.emptySet();
			}

			// Listing WorkerInterface here lets injection points and getService of that type match
			// this bean.
			public Set getTypes() {
				Set<Type> types = new HashSet<>();
				types.add(WorkerInterface.class);
				types.add(Object.class);
				return types;
			}

			public boolean isAlternative() {
				return false;
			}

			public boolean isNullable() {
				return false;
			}

		});
	}

	// Looks up the BeanManager via JNDI once and caches it
	public static BeanManager getBeanManager() {
		if (beanManager != null) {
			return beanManager;
		}

		try {
			beanManager = (BeanManager) InitialContext.doLookup("java:comp/BeanManager");
		} catch (NamingException e) {
			// The error is printed and null is returned without being cached.
			e.printStackTrace();
		}
		return beanManager;
	}

}
