// Stand-in replacement for the maker's io.taltenor.processing library: only what the billing service calls.
package io.taltenor.processing;

import io.taltenor.processing.stereotypes.Process;
import io.taltenor.processing.stereotypes.Step;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ClassUtils;

/**
 * Wraps each {@link Process} bean in a class proxy whose public {@link Step} methods start the process through the engine. The
 * engine calls the steps on the bean itself, so private steps see its fields.
 */
public class ProcessBeanPostProcessor implements BeanPostProcessor {
    private final ObjectProvider<ProcessEngine> processEngine;

    public ProcessBeanPostProcessor(ObjectProvider<ProcessEngine> processEngine) {
        this.processEngine = processEngine;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) {
        final Class<?> type = ClassUtils.getUserClass(bean);
        if (!type.isAnnotationPresent(Process.class)) {
            return bean;
        }
        final ProxyFactory proxyFactory = new ProxyFactory(bean);
        proxyFactory.setProxyTargetClass(true);
        proxyFactory.addAdvice((MethodInterceptor) invocation -> invocation.getMethod().isAnnotationPresent(Step.class)
                ? processEngine.getObject().start(bean, invocation.getMethod(), invocation.getArguments())
                : invocation.proceed());
        return proxyFactory.getProxy(type.getClassLoader());
    }
}
