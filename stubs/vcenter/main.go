// A stand-in for vCenter, for the plug-in's tests and runs: the govmomi simulator (Debian's
// golang-github-vmware-govmomi-dev 0.24.2) with the vim25 calls the plug-in makes and the simulator
// lacks added, and its SOAP answers mended so that yavijava 6.0.05 can read them.
//
// Build (no Go module download; only what Debian's gocode has):
//
//	cd stubs/vcenter && GOPATH=/usr/share/gocode GO111MODULE=off go build -o /tmp/vcsim-stub .
//
// Run (the port is 443 unless -port is given; binding 443 needs root):
//
//	/tmp/vcsim-stub -addr 127.0.0.2 -dir /tmp/vcenter \
//	    -user administrator@vsphere.local -password 'Admin!23'
//
// Flags: -addr (host to listen on, default 127.0.0.2), -port (443), -dir (working directory,
// default a new temporary one; NFS datastores' local directories and VMFS volumes' directories are
// made in it), -user/-password (the one login accepted), -cert/-key (PEM files of the server
// certificate; when not given, <dir>/vcenter.pem and <dir>/vcenter.key are used when they exist
// and name the address, otherwise a self-signed certificate, SAN = the address, is made there),
// -storepass (trust store password, default "changeit").
//
// At start the program writes <dir>/vcenter-truststore.p12 (PKCS12, password -storepass, alias
// "vcenter") with that certificate, by running `keytool -importcert` (the JDK's; it must be on
// PATH). A JVM that is to trust the stand-in gets
// -Djavax.net.ssl.trustStore=<dir>/vcenter-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// -Djavax.net.ssl.trustStoreType=PKCS12 (and, on Java 17, --add-opens java.base/java.lang=ALL-UNNAMED,
// without which yavijava cannot map SOAP faults such as InvalidLogin or DuplicateName and throws a
// RemoteException instead). The SDK URL is https://<addr>[:port]/sdk. It prints
// "vcenter stand-in ready on https://..." once it listens, and stops on SIGINT/SIGTERM.
//
// Inventory (the simulator's VPX model): datacenter DC0 with cluster DC0_C0 of hosts DC0_C0_H0 and
// DC0_C0_H1, standalone host DC0_H0, local datastore LocalDS_0, no VMs. Each host has a software
// iSCSI HBA vmhba65 whose iSCSI name is iqn.1998-01.com.vmware:<host name, lower case, "_" → "-">.
//
// Added calls: HostDatastoreSystem CreateNasDatastore (mounts an existing NFS datastore of the same
// remote on another host), RemoveDatastore, QueryAvailableDisksForVmfs,
// QueryVmfsDatastoreCreateOptions, CreateVmfsDatastore, QueryVmfsDatastoreExpandOptions,
// ExpandVmfsDatastore; HostStorageSystem AddInternetScsiSendTargets,
// Add/RemoveInternetScsiStaticTargets, RescanHba, RescanAllHba, RescanVmfs; TaskManager CreateTask
// (the new task is listed in recentTask) with Task SetTaskState, UpdateProgress, SetTaskDescription;
// AlarmManager CreateAlarm, GetAlarm with Alarm ReconfigureAlarm, RemoveAlarm (alarm names are unique
// per entity: DuplicateName).
//
// iSCSI discovery (the TrueNAS stand-in serves it): a rescan (RescanHba of vmhba65, RescanAllHba,
// RescanVmfs) asks, for each send target and each static target of the HBA,
//
//	GET http://<target address>:<target port, 3260 when 0>/
//
// (plain HTTP, 3 s timeout) and reads the JSON answer
//
//	{"targets":[{"name":"<basename>:<target name>",
//	             "luns":[{"lun":0,"naa":"<extent naa, hex without 0x>","size":<bytes>}]}]}
//
// ("lun" may be left out: its index is taken). A send target adds every target listed as a static
// target (discoveryMethod sendTargetMethod) and their LUNs; a static target takes the LUNs of the
// listed target whose name is its iScsiName. Every LUN becomes a HostScsiDisk "naa.<naa>" (device
// path /vmfs/devices/disks/naa.<naa>, 512-byte blocks) in the host's storage device info, with
// SCSI topology and multipath entries on vmhba65. An address that does not answer keeps what it
// reported last; LUNs no longer reported disappear. RescanVmfs also mounts on the host the VMFS
// datastores whose disk it now sees (not those removed from it by RemoveDatastore) and unmounts
// those whose disk it no longer sees; a VMFS datastore mounted nowhere is removed.
//
// Mends of the simulator's answers (yavijava fails on what it does not know): ServiceContent's
// vStorageObjectManager, hostSpecManager, cryptoManager, healthUpdateManager,
// failoverClusterConfigurator and failoverClusterManager are left out; deploymentInfo,
// scsiDiskType, graphicsConfig and ioFilterInfo elements are stripped from answers; on
// ManagedObjectReference elements the plain type attribute is put before the xsi:type one (dom4j
// reads the first attribute called type).
package main

import (
	"bytes"
	"crypto/ecdsa"
	"crypto/elliptic"
	"crypto/rand"
	"crypto/tls"
	"crypto/x509"
	"crypto/x509/pkix"
	"encoding/pem"
	"flag"
	"io/ioutil"
	"log"
	"math/big"
	"net"
	"net/http"
	"net/url"
	"os"
	"os/exec"
	"os/signal"
	"path/filepath"
	"regexp"
	"strconv"
	"syscall"
	"time"

	"github.com/vmware/govmomi/simulator"
)

func main() {
	addr := flag.String("addr", "127.0.0.2", "address to listen on")
	port := flag.Int("port", 443, "port to listen on")
	dir := flag.String("dir", "", "working directory (default: a new temporary directory)")
	user := flag.String("user", "administrator@vsphere.local", "user name accepted by Login")
	pass := flag.String("password", "Admin!23", "password accepted by Login")
	certFile := flag.String("cert", "", "server certificate PEM (default: <dir>/vcenter.pem, made when missing)")
	keyFile := flag.String("key", "", "server key PEM (default: <dir>/vcenter.key, made when missing)")
	storePass := flag.String("storepass", "changeit", "password of <dir>/vcenter-truststore.p12")
	flag.Parse()

	var err error
	if *dir == "" {
		if *dir, err = ioutil.TempDir("", "vcenter-stub-"); err != nil {
			log.Fatal(err)
		}
	}
	if *dir, err = filepath.Abs(*dir); err == nil {
		err = os.MkdirAll(*dir, 0755)
	}
	if err == nil {
		err = os.Chdir(*dir) // the simulator resolves NFS local paths against the working directory
	}
	if err != nil {
		log.Fatal(err)
	}
	cert, pemFile := certificate(*addr, *dir, *certFile, *keyFile)
	trustStore(pemFile, filepath.Join(*dir, "vcenter-truststore.p12"), *storePass)

	model := simulator.VPX()
	model.Host, model.ClusterHost, model.Machine = 1, 2, 0
	sc := &model.ServiceContent
	sc.VStorageObjectManager, sc.HostSpecManager, sc.CryptoManager = nil, nil, nil
	sc.HealthUpdateManager, sc.FailoverClusterConfigurator, sc.FailoverClusterManager = nil, nil, nil
	if err := model.Create(); err != nil {
		log.Fatal(err)
	}
	hostPort := net.JoinHostPort(*addr, strconv.Itoa(*port))
	svc := model.Service
	svc.Listen = &url.URL{Scheme: "https", Host: hostPort, Path: "/sdk", User: url.UserPassword(*user, *pass)}
	content = model.ServiceContent
	setupStorage()
	setupManagers()
	svc.RegisterSDK(simulator.Map)
	svc.ServeMux.HandleFunc("/about", svc.About)
	simulator.Map.SessionManager().ServiceHostName = hostPort

	ln, err := net.Listen("tcp", hostPort)
	if err != nil {
		log.Fatal(err)
	}
	srv := &http.Server{Handler: mend(svc.ServeMux), TLSConfig: &tls.Config{Certificates: []tls.Certificate{cert}}}
	sig := make(chan os.Signal, 1)
	signal.Notify(sig, syscall.SIGINT, syscall.SIGTERM)
	go func() {
		<-sig
		model.Remove()
		os.Exit(0)
	}()
	log.Printf("vcenter stand-in ready on https://%s/sdk (dir %s, trust store %s)", hostPort, *dir,
		filepath.Join(*dir, "vcenter-truststore.p12"))
	log.Fatal(srv.ServeTLS(ln, "", ""))
}

// certificate loads the given (or <dir>/vcenter.*) PEM pair, or makes a self-signed one for addr.
func certificate(addr, dir, certFile, keyFile string) (tls.Certificate, string) {
	if certFile != "" || keyFile != "" {
		c, err := tls.LoadX509KeyPair(certFile, keyFile)
		if err != nil {
			log.Fatal(err)
		}
		return c, certFile
	}
	certFile, keyFile = filepath.Join(dir, "vcenter.pem"), filepath.Join(dir, "vcenter.key")
	if c, err := tls.LoadX509KeyPair(certFile, keyFile); err == nil {
		if x, err := x509.ParseCertificate(c.Certificate[0]); err == nil && x.VerifyHostname(addr) == nil &&
			time.Now().Before(x.NotAfter) {
			return c, certFile
		}
	}
	key, err := ecdsa.GenerateKey(elliptic.P256(), rand.Reader)
	if err != nil {
		log.Fatal(err)
	}
	tmpl := &x509.Certificate{
		SerialNumber: big.NewInt(time.Now().UnixNano()),
		Subject:      pkix.Name{CommonName: addr, Organization: []string{"vCenter stand-in"}},
		NotBefore:    time.Now().Add(-time.Hour),
		NotAfter:     time.Now().AddDate(5, 0, 0),
		KeyUsage:     x509.KeyUsageDigitalSignature | x509.KeyUsageKeyEncipherment | x509.KeyUsageCertSign,
		ExtKeyUsage:  []x509.ExtKeyUsage{x509.ExtKeyUsageServerAuth},
		IsCA:         true, BasicConstraintsValid: true,
	}
	if ip := net.ParseIP(addr); ip != nil {
		tmpl.IPAddresses = []net.IP{ip}
	} else {
		tmpl.DNSNames = []string{addr}
	}
	der, err := x509.CreateCertificate(rand.Reader, tmpl, tmpl, &key.PublicKey, key)
	if err != nil {
		log.Fatal(err)
	}
	kder, err := x509.MarshalECPrivateKey(key)
	if err != nil {
		log.Fatal(err)
	}
	certPEM := pem.EncodeToMemory(&pem.Block{Type: "CERTIFICATE", Bytes: der})
	keyPEM := pem.EncodeToMemory(&pem.Block{Type: "EC PRIVATE KEY", Bytes: kder})
	if err = ioutil.WriteFile(certFile, certPEM, 0644); err == nil {
		err = ioutil.WriteFile(keyFile, keyPEM, 0600)
	}
	if err != nil {
		log.Fatal(err)
	}
	c, err := tls.X509KeyPair(certPEM, keyPEM)
	if err != nil {
		log.Fatal(err)
	}
	return c, certFile
}

// trustStore (re)writes a PKCS12 trust store holding the certificate, with the JDK's keytool.
func trustStore(pemFile, store, pass string) {
	_ = os.Remove(store)
	out, err := exec.Command("keytool", "-importcert", "-noprompt", "-alias", "vcenter", "-file", pemFile,
		"-keystore", store, "-storetype", "PKCS12", "-storepass", pass).CombinedOutput()
	if err != nil {
		log.Printf("warning: no trust store made (%v): %s", err, out)
	}
}

var (
	stripRE = []*regexp.Regexp{
		regexp.MustCompile(`(?s)<deploymentInfo(\s[^>]*)?(/>|>.*?</deploymentInfo>)`),
		regexp.MustCompile(`(?s)<scsiDiskType(\s[^>]*)?(/>|>.*?</scsiDiskType>)`),
		regexp.MustCompile(`(?s)<graphicsConfig(\s[^>]*)?(/>|>.*?</graphicsConfig>)`),
		regexp.MustCompile(`(?s)<ioFilterInfo(\s[^>]*)?(/>|>.*?</ioFilterInfo>)`),
	}
	// <val xmlns:XMLSchema-instance="…" XMLSchema-instance:type="ManagedObjectReference" type="Folder">
	// → <val type="Folder" xmlns:XMLSchema-instance="…" XMLSchema-instance:type="ManagedObjectReference">
	morRE = regexp.MustCompile(`(<[^\s<>/?!]+)((?:\s+[\w.:-]+="[^"]*")*?)(\s+[\w.-]+:type="[^"]*")(\s+type="[^"]*")`)
)

type recorder struct {
	http.ResponseWriter
	status int
	buf    bytes.Buffer
}

func (r *recorder) WriteHeader(code int)        { r.status = code }
func (r *recorder) Write(b []byte) (int, error) { return r.buf.Write(b) }

// mend rewrites every answer body so that yavijava 6.0.05 can read it (see the file comment).
func mend(h http.Handler) http.Handler {
	return http.HandlerFunc(func(w http.ResponseWriter, r *http.Request) {
		rec := &recorder{ResponseWriter: w, status: http.StatusOK}
		h.ServeHTTP(rec, r)
		body := rec.buf.Bytes()
		for _, re := range stripRE {
			body = re.ReplaceAll(body, nil)
		}
		body = morRE.ReplaceAll(body, []byte("$1$4$2$3"))
		w.Header().Del("Content-Length")
		w.WriteHeader(rec.status)
		_, _ = w.Write(body)
	})
}
