/*
 * Describes an event object as a small JSON document holding its class's canonical and simple
 * names and a timestamp that AWSServiceWrapper formats from epoch milliseconds. The document is
 * serialized from an EventShapeBean with a default Jackson ObjectMapper.
 */
package net.brataro.atlassian.aaws.dry;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import javax.xml.bind.JAXBException;

import net.brataro.aws.dry.AWSServiceWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEvent;

public class JsonShapeCreatorBase {

    private static final Logger log = LoggerFactory.getLogger( JsonShapeCreatorBase.class );

    public String createJsonShapeEvent( Object pojoEvent ) throws JAXBException, JsonProcessingException {
        
        EventShapeBean eventShapebean = new EventShapeBean();

        // For anonymous or local classes getCanonicalName returns null, so that field is null in
        // the shape.
        eventShapebean.setCanonicalName( pojoEvent.getClass().getCanonicalName() );
        eventShapebean.setSimpleName( pojoEvent.getClass().getSimpleName() );
        
        long timestamp = new Date().getTime();
        // Spring ApplicationEvents carry their own creation time; any other object is stamped with
        // the current time.
        if( pojoEvent instanceof ApplicationEvent ) {
            timestamp = ((ApplicationEvent)pojoEvent).getTimestamp();
        }
        
        eventShapebean.setTimestamp( AWSServiceWrapper.createISO8601TimestampFromEpochMilliseconds( timestamp ) );
        
        ObjectMapper objectMapper = new ObjectMapper();
        String jsonShape = objectMapper.writeValueAsString( eventShapebean );

        return jsonShape;
    }
}
