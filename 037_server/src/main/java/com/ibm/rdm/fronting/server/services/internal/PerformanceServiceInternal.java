/*
 * Benchmarks the JFS query service. The POSTed SPARQL body is sent to the query URL Count times
 * (default 1), and each round trip is timed with the wall clock. Replies are parsed as DESCRIBE
 * output when the URI contains "describe", otherwise as SELECT results. SELECT results can be
 * followed by a timed DESCRIBE of the hit resources when the DescribeHits header is true. Every
 * run must return the same number of results or the request fails as bad parameters, and the reply
 * is one comma-separated line of counts and timings.
 */
package com.ibm.rdm.fronting.server.services.internal;

import com.ibm.rdm.fronting.server.common.query.DescribeQueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.QueryResultsParser;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

/**
 * Runs a posted SPARQL query repeatedly and reports timing statistics.
 */
public class PerformanceServiceInternal extends InternalDomainServiceBase {

  @Override
  protected RRCConstants.Service getServiceInfo(String requestURI) {
    // No service enum entry applies, so the base receives null for this service.
    return null;
  }

  @Override
  public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {

    HttpRequest request = context.getRequest();
    HttpResponse response = context.getResponse();
		
    String requestURI = RequestUtils.getRequestURI(context.getRequest());

    boolean isDescribe = false;
    // Matches only when "describe" occurs after the first character of the URI.
    if (requestURI.indexOf("describe") > 0){
      isDescribe = true;
    }
    
    String queryUrl = Config.getInstance().getJFSQueryUrl();
    // The optional context and page-size headers become extra query parameters appended with '&'.
    Header header = request.getFirstHeader("net.galbenia.jfs.owning-context");
    if (header != null) {
      queryUrl = queryUrl + "&contexts=" + header.getValue();
    }
    Header pageSize = request.getFirstHeader("size");
    if (pageSize != null) {
      queryUrl = queryUrl + "&size=" + pageSize.getValue();
    }
    // The cast requires an entity-enclosing request, as a POST is; the body is read fully as the
    // query text.
    InputStream queryContent = ((BasicHttpEntityEnclosingRequest)context.getRequest()).getEntity().getContent();
    String sparql = StreamUtil.inputStreamToString(queryContent);

    IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
    
    long max = 0;
    long min = 0;
    long total = 0;
    long totalDescribeElapsed = 0;

    long count = 1;
    long resultCount = 0;
    long describeHitCount = 0;
    
    Header countHeader = request.getFirstHeader("Count");
    if (countHeader != null){
      // Long.valueOf throws NumberFormatException for a non-numeric Count header.
      count = Long.valueOf(countHeader.getValue());
    }

    boolean describeHits  = false;
    Header describeHitsHeader = request.getFirstHeader("DescribeHits");
    if (describeHitsHeader != null){
      describeHits = Boolean.valueOf(describeHitsHeader.getValue());
    }
    
    for (int i = 0; i < count; i++){
      long start = System.currentTimeMillis();
      HttpResponse jfsResponse = httpClient.query(queryUrl, sparql, request);
      // Only the query call is timed; parsing below is excluded from elapsed.
      long stop = System.currentTimeMillis();

      long elapsed = stop - start;
      
      long curResultCount = 0;
      long elapsed2 = 0;

      try{

        InputStream inputStream = jfsResponse.getEntity().getContent();
        
        if (isDescribe){
          DescribeQueryResultsParser qp = new DescribeQueryResultsParser(inputStream);
          List<DescribeResult> describeResults = qp.getDescribeResults();
          curResultCount = describeResults.size();
        } else {
          QueryResultsParser qp = new QueryResultsParser(inputStream);
          QueryResults queryResults = qp.getQueryResults();
          curResultCount = queryResults.getResults().size();
          
          if (describeHits){
            // now do a describe on the query results
            StringBuffer describeSparql = new StringBuffer("DESCRIBE ");
            // Only result graphs whose URI contains "resource" after its first character are
            // described. Each is rebuilt as front-side URL, Resources service name and the URI's
            // last segment, so ".../resource/abc" becomes "<front>/<name>/abc".
            for (Result result : queryResults.getResults()) {
              String uri = result.getBindingByName("graph").getUri();
              if (uri.indexOf("resource") > 0){
                String id = uri.substring(uri.lastIndexOf("/") + 1);
                uri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName() + "/"+id;
                describeSparql.append("<" + uri + "> ");
              }
            }
  
            long describeStart = System.currentTimeMillis();
            HttpResponse describeResponse = httpClient.query(queryUrl, describeSparql.toString(), request);
            try {
              // Describe time is measured from the call until the reply arrives, before parsing.
              long describeStop = System.currentTimeMillis();
              elapsed2 = describeStop - describeStart;
              DescribeQueryResultsParser describeParser = new DescribeQueryResultsParser(describeResponse.getEntity().getContent());
              List<DescribeResult> describedResults = describeParser.getDescribeResults();
              // Overwritten on each run, so the reported describe hit count is that of the last
              // run, while describe time is summed across runs.
              describeHitCount = describedResults.size();
              totalDescribeElapsed = totalDescribeElapsed + elapsed2;
            } finally {
              httpClient.finalizeResponse(describeResponse);
            }
          }
          
        }
        
        // A stored count of zero is treated as unset. Runs giving 5, 5, 5 pass; 5 then 6 throws; 0
        // then 3 accepts 3.
        if (resultCount == 0 || resultCount == curResultCount) {
          resultCount = curResultCount;  
        } else {
          throw RRSException.newBadRequestParametersException();
        } 
        
        if (elapsed > max){
          max = elapsed;
        }
        // The first run seeds min. Elapsed times 120, 80, 100 give max 120, min 80, total 300 and
        // average 100.0.
        if (i == 0 || elapsed < min){
          min = elapsed;
        }        
        total = total + elapsed;
      } finally {
        if (jfsResponse != null) {
          httpClient.finalizeResponse(jfsResponse);
        }
      }
    }
    // This is float division. With Count 0 the loop never runs, and the result is 0/0, which is
    // NaN.
    float average = (float) total/count;
    
    String results = "count="+count + "," + "results=" + resultCount;
    
    if (describeHits){
      results = results + "/" + describeHitCount;
    }
    
    // With DescribeHits set, a sample line is
    // "count=3,results=5/4,average=100.0,max=120,min=80,total=300/90". Without it, the /4 and /90
    // parts are absent.
    results = results +","+"average="+average+","+"max="+max+","+"min="+min+","+"total="+total;
   
    if (describeHits){
      results = results + "/" + totalDescribeElapsed;
    }

    // getBytes uses the platform default charset.
    InputStream input = new ByteArrayInputStream(results.getBytes());
    BasicHttpEntity outEntity = new BasicHttpEntity();
    response.setEntity(outEntity);
    outEntity.setContent(input);
    response.setStatusCode(HttpStatus.SC_OK);
  }
  
  @Override
  public boolean requiresLicenseCheck() {
    return true;
  }
}
