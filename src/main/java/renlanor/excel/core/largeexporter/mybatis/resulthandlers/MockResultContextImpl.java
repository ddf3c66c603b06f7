/*
 * Wraps one map so it can be passed where a MyBatis ResultContext is expected, reporting the map
 * as the result, a zero count, and never stopping.
 */
package renlanor.excel.core.largeexporter.mybatis.resulthandlers;

import java.util.Map;

import org.apache.ibatis.session.ResultContext;

class MockResultContextImpl implements ResultContext {
    Map map;

    public MockResultContextImpl(Map map) {
        this.map = map;
    }

    @Override
    public Object getResultObject() {
        return map;
    }

    public int getResultCount() {
        return 0;
    }

    public boolean isStopped() {
        return false;
    }

    @Override
    public void stop() {

    }
}
