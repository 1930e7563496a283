/** A caller of com.calnolio.http: sends one GET and prints the response. */
module com.calnolio.http.example {
  requires com.calnolio.http;
  requires com.calnolio.base;
  requires com.calnolio.file;

  provides com.calnolio.http.client.configuration.spi.HttpClientConfigService
      with com.calnolio.http.example.ExampleConfigService;
}
